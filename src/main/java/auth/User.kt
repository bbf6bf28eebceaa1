package auth

data class User(val uid: String)
