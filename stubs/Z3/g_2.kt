// Stands in for the library's HTTP/2 frame log formatter.
package Z3

object g_2 {
    private val types = ("DATA HEADERS PRIORITY RST_STREAM SETTINGS PUSH_PROMISE PING GOAWAY " +
        "WINDOW_UPDATE CONTINUATION").split(' ')

    fun a(inbound: Boolean, streamId: Int, length: Int, type: Byte, flags: Byte) =
        "%s stream=%d length=%d type=%s flags=0x%02x".format(
            if (inbound) "<<" else ">>", streamId, length, types.getOrElse(type.toInt()) { "$type" }, flags,
        )
}
