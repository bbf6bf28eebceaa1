package threading

import android.os.StrictMode

class ThreadConfig(val priority: Int, val policy: StrictMode.ThreadPolicy?)
