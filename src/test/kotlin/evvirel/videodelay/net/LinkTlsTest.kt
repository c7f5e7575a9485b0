package evvirel.videodelay.net

import kotlin.test.Test
import kotlin.test.assertEquals

class LinkTlsTest {
    @Test
    fun `the prewarm handshake negotiates the PSK suite`() {
        assertEquals("TLS_PSK_WITH_AES_128_GCM_SHA256", LinkTls.prewarm())
    }
}
