package text

object Sanitizer {
    /** Trims the key and cuts it to maxLength. */
    fun sanitize(maxLength: Int, key: String) = key.trim().take(maxLength)
}
