package data

class Presenter {
    var value: String? = null
        private set

    fun setValue(value: String, flag: Boolean) {
        this.value = value
    }
}
