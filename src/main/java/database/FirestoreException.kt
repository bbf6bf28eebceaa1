package database

class FirestoreException(message: String, val status: Status) : Exception(message)

enum class Status { CANCELLED, UNKNOWN }
