package local

import database.FirestoreException
import database.Status
import java.io.File
import java.io.IOException
import java.nio.file.Files

object StorageCleaner {
    /** Deletes the folder of files the local store keeps for that database and key. */
    fun clear(dir: File, database: String, key: String) {
        try {
            val folder = File(dir, "firestore.$key.$database")
            folder.listFiles()?.forEach { Files.delete(it.toPath()) }
            Files.deleteIfExists(folder.toPath())
        } catch (e: IOException) {
            throw FirestoreException("Failed to clear persistence: $e", Status.UNKNOWN)
        }
    }
}
