package mutation

class Batch(val id: Int, val entries: List<BatchEntry>)

class BatchEntry(val key: String)
