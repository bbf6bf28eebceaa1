package app.task

import auth.User
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestore
import com.google.protobuf.ByteString
import core.Callback
import core.Client
import credentials.Credential
import database.AsyncListener
import database.Event
import database.FirestoreException
import database.ListenerCall
import database.QueryListener
import database.Status
import java.io.File
import java.nio.file.Files
import mutation.Batch
import mutation.BatchEntry
import org.junit.Assert.*
import org.junit.Test

class SyncJobsTest {
    private val alice = User("alice")
    private val client = Client(alice)
    private val store = client.localStore

    @Test
    fun storesTokenCredentialAndIndexes() {
        val token = ByteString.copyFrom(byteArrayOf(1))
        val credential = Credential()
        TaskRunnable(18, store, token).run()
        TaskRunnable(17, store, credential).run()
        TaskRunnable(14, client, arrayListOf("name")).run()
        assertSame(token, store.mutationQueue.streamToken)
        assertSame(credential, store.credentialStore.credential)
        assertEquals(listOf("name"), store.indexManager.indexes)
    }

    @Test
    fun listenersJoinLeaveAndGetEvents() {
        val calls = ArrayList<Any?>()
        val listener = object : QueryListener {
            override fun onEvent(value: Any?, event: Any?) { calls.add(value) }
        }
        TaskRunnable(16, client, listener).run()
        assertEquals(listOf(null), calls)
        assertEquals(setOf(listener), client.eventManager.listeners)
        TaskRunnable(15, client, listener).run()
        assertTrue(client.eventManager.listeners.isEmpty())
        val event = Event()
        TaskRunnable(11, ListenerCall(AsyncListener { calls.add(it) }), event).run()
        assertSame(event, calls.last())
    }

    @Test
    fun userChange() {
        val bob = User("bob")
        val waiting = TaskCompletionSource<Any?>()
        val syncEngine = client.syncEngine
        val remote = syncEngine.remoteStore
        syncEngine.pendingWriteTasks[1] = mutableListOf(waiting)
        store.mutationQueue.batches.add(Batch(1, listOf(BatchEntry("a"))))
        store.setUser(bob)
        store.mutationQueue.batches.add(Batch(2, listOf(BatchEntry("b"))))
        store.setUser(alice)
        store.localDocuments.documents["a"] = "A"
        val seen = ArrayList<Any?>()
        client.eventManager.listeners.add(Callback { value, _ -> seen.add(value) })

        TaskRunnable(13, client, bob).run()
        assertEquals(Status.CANCELLED, (waiting.task.exception as FirestoreException).status)
        assertTrue(syncEngine.pendingWriteTasks.isEmpty() && store.mutationQueue.started && store.indexManager.started)
        assertEquals(2, store.mutationQueue.batches[0].id)
        assertEquals(listOf(mapOf("a" to "A", "b" to null)), seen)
        assertEquals(1, remote.onlineStateTracker.state)
        assertTrue(remote.networkEnabled && remote.watchStream.resets == 1)

        TaskRunnable(13, client, User("bob")).run() // same user: restart only
        assertEquals(1, seen.size)
        assertEquals(2, remote.writeStream.resets)
        remote.networkEnabled = false
        TaskRunnable(13, client, alice).run() // network off: no restart
        assertTrue(remote.writeStream.resets == 2 && !remote.networkEnabled)

        client.syncEngine = null
        val e = assertThrows(IllegalStateException::class.java) { TaskRunnable(13, client, bob).run() }
        assertEquals("SyncEngine not yet initialized", e.message)
    }

    @Test
    fun waitsForPendingWrites() {
        val done = TaskCompletionSource<Any?>()
        TaskRunnable(12, client, done).run()
        assertTrue(done.task.isSuccessful)
        store.mutationQueue.batches += listOf(Batch(7, listOf()), Batch(3, listOf()))
        val waiting = TaskCompletionSource<Any?>()
        TaskRunnable(12, client, waiting).run()
        assertEquals(listOf(waiting), client.syncEngine.pendingWriteTasks[7])
        assertFalse(waiting.task.isComplete)
    }

    @Test
    fun clearsPersistence() {
        val dir = Files.createTempDirectory("fs").toFile()
        val folder = File(dir, "firestore.key.db").apply { mkdir() }
        File(folder, "main.db").writeText("x")
        val ok = TaskCompletionSource<Void?>()
        TaskRunnable(10, FirebaseFirestore(dir, "db", "key"), ok).run()
        assertTrue(ok.task.isSuccessful && !folder.exists())
        File(folder, "sub/f").apply { parentFile.mkdirs() }.writeText("x")
        val failed = TaskCompletionSource<Void?>()
        TaskRunnable(10, FirebaseFirestore(dir, "db", "key"), failed).run()
        assertTrue(failed.task.exception is FirestoreException)
    }
}
