// Stands in for the library's HPACK constants: the static table of RFC 7541 Appendix A.
package Z3

import Y4.l_2

object e_2 {
    val a = l_2(":")

    val b = (
        ":authority|:method GET|:method POST|:path /|:path /index.html|:scheme http|:scheme https|" +
            ":status 200|:status 204|:status 206|:status 304|:status 400|:status 404|:status 500|" +
            "accept-charset|accept-encoding gzip, deflate|accept-language|accept-ranges|accept|" +
            "access-control-allow-origin|age|allow|authorization|cache-control|content-disposition|" +
            "content-encoding|content-language|content-length|content-location|content-range|" +
            "content-type|cookie|date|etag|expect|expires|from|host|if-match|if-modified-since|" +
            "if-none-match|if-range|if-unmodified-since|last-modified|link|location|max-forwards|" +
            "proxy-authenticate|proxy-authorization|range|referer|refresh|retry-after|server|" +
            "set-cookie|strict-transport-security|transfer-encoding|user-agent|vary|via|www-authenticate"
        ).split('|').map { b_2(it.substringBefore(' '), it.substringAfter(' ', "")) }.toTypedArray()

    // Name to its first (0-based) index: walked backwards so the first index wins.
    val c = b.indices.reversed().associateBy { b[it].a }
}
