// Stands in for the library's HTTP/2 logger holder.
package Z3

import java.util.logging.Logger

object j_2 {
    val a: Logger = Logger.getLogger("http2")
}
