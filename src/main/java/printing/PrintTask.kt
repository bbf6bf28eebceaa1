package printing

import android.print.PrintJob

class PrintTask(val listener: Listener) {
    var printJob: PrintJob? = null

    fun interface Listener {
        fun onPrintFinished(task: PrintTask, done: Boolean, message: String?)
    }
}
