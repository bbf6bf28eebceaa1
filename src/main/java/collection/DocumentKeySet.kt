package collection

/** An immutable set of document keys: insert gives a new set. */
class DocumentKeySet(val keys: Set<String>) {
    fun insert(key: String) = DocumentKeySet(keys + key)
}
