package keyguard

import android.app.KeyguardManager

class KeyguardLockCheck(private val keyguard: KeyguardManager, val kind: Int) {
    fun isDeviceSecure() = keyguard.isDeviceSecure
}
