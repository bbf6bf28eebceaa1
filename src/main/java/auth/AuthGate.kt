package auth

import executor.Executor
import keyguard.KeyguardLockCheck

/** Once prepared, knows whether the device is secured by a screen lock. */
class AuthGate {
    lateinit var lockCheck: KeyguardLockCheck
    lateinit var executor: Executor
    @Volatile
    var deviceSecure: Boolean? = null

    fun prepare() = executor.first.execute { deviceSecure = lockCheck.isDeviceSecure() }
}
