// Stands in for the obfuscated logger b_2: y(level, tag, format, args) writes a debug line.
package android.support.v4.media.session

import java.util.logging.Logger

object b_2 {
    fun y(level: Int, tag: String, format: String, vararg args: Any?) {
        Logger.getLogger(tag).fine(String.format(format, *args))
    }
}
