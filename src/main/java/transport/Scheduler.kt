package transport

class Scheduler private constructor() {
    val uploader = Uploader()

    companion object {
        private val instance = Scheduler()

        fun getInstance() = instance
    }
}

/** No backend here: each upload asked for is kept as its context and attempt. */
class Uploader {
    val uploads = ArrayList<Pair<ClientProvider, Int>>()

    fun upload(context: ClientProvider, attempt: Int) {
        uploads.add(context to attempt)
    }
}
