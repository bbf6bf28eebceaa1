package core

class RemoteStore {
    var networkEnabled = true
    val onlineStateTracker = OnlineStateTracker()
    val writeStream = Stream()
    val watchStream = Stream()

    fun disableNetwork() {
        networkEnabled = false
    }

    fun enableNetwork() {
        networkEnabled = true
    }
}

class OnlineStateTracker {
    var state = 0
        private set

    fun updateState(state: Int) {
        this.state = state
    }
}

class Stream {
    var resets = 0
        private set

    fun reset() {
        resets++
    }
}
