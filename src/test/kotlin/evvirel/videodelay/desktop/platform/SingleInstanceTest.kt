/*
 * Tests SingleInstance.claim. The first claim on a directory keeps it, and later claims forward an
 * activation to that holder. The holder publishes a port and, after a space, a secret in
 * "instance.port". A claimant that cannot read both, or whose secret does not match, is refused.
 * Closing the holder frees the directory for a new first claim.
 */
package evvirel.videodelay.desktop.platform

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class SingleInstanceTest {
    @TempDir lateinit var dir: Path

    @Test
    fun `a second launch forwards activate to the first and the lock frees on close`() {
        val first = assertNotNull(assertIs<SingleInstance.Outcome.First>(SingleInstance.claim(dir)).instance)
        val activated = CountDownLatch(1)
        // Activation reaches the holder on another thread, so a latch with a timeout waits for it.
        first.onActivate { activated.countDown() }
        assertIs<SingleInstance.Outcome.Forwarded>(SingleInstance.claim(dir))
        assertTrue(activated.await(10, TimeUnit.SECONDS))
        first.close()
        // Once the first holder is closed, a new claim becomes First again.
        assertNotNull(assertIs<SingleInstance.Outcome.First>(SingleInstance.claim(dir)).instance).close()
    }

    @Test
    fun `a launch without the secret or the port is refused`() {
        val first = assertNotNull(assertIs<SingleInstance.Outcome.First>(SingleInstance.claim(dir)).instance)
        try {
            val portFile = dir.resolve("instance.port")
            val port = Files.readString(portFile).trim().substringBefore(' ')
            // Keeps the port but swaps the secret.
            Files.writeString(portFile, "$port wrong\n")
            // retryMillis = 0 makes the refusal come without waiting.
            assertIs<SingleInstance.Outcome.Refused>(SingleInstance.claim(dir, retryMillis = 0))
            Files.delete(portFile)
            // With the port file gone, there is nothing to connect to.
            assertIs<SingleInstance.Outcome.Refused>(SingleInstance.claim(dir, retryMillis = 0))
        } finally {
            first.close()
        }
    }
}
