package local

import auth.User
import collection.DocumentKeySet
import com.google.protobuf.ByteString
import credentials.Credential
import mutation.Batch
import persistence.Persistence

/** Holds one mutation queue per user; mutationQueue is the current user's. */
class LocalStore(user: User) {
    private val queues = HashMap<User, MutationQueue>()
    var mutationQueue = queues.getOrPut(user) { MutationQueue() }
        private set
    val credentialStore = CredentialStore()
    val persistence = Persistence()
    val indexManager = IndexManager()
    val localDocuments = LocalDocuments()

    fun setUser(user: User) {
        mutationQueue = queues.getOrPut(user) { MutationQueue() }
    }
}

class MutationQueue {
    val batches = ArrayList<Batch>()
    var started = false
    var streamToken: ByteString? = null
        private set

    fun setLastStreamToken(token: ByteString) {
        streamToken = token
    }

    fun allBatches(): List<Batch> = ArrayList(batches)

    fun highestPendingBatchId() = batches.maxOfOrNull { it.id } ?: -1
}

class CredentialStore {
    var credential: Credential? = null
        private set

    fun save(credential: Credential) {
        this.credential = credential
    }
}

class IndexManager {
    var started = false
    var indexes: List<*> = emptyList<Any>()
}

class LocalDocuments {
    val documents = HashMap<String, Any>()

    fun getDocuments(keys: DocumentKeySet) = keys.keys.associateWith { documents[it] }
}
