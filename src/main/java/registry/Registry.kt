package registry

import android.os.Handler
import android.os.Looper
import events.Listener

class Registry {
    val handler = Handler(Looper.getMainLooper())
    val listeners = ArrayList<Listener>()
}
