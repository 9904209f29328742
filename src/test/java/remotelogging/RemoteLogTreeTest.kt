/*
 * Checks RemoteLogTree, built by tree() to send syslog lines over plain TCP to localhost at INFO
 * level. In the first test, a local ServerSocket collects the lines; a debug line is dropped, and
 * an info line and a two-line error arrive in order as single lines. The second test points the
 * tree at a closed port and shows that 2,000 warnings take under five seconds.
 */
package remotelogging

import android.util.Log
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The remote log tree sends syslog lines at or above its level to the collector, in order. */
@RunWith(RobolectricTestRunner::class)
class RemoteLogTreeTest {

    /**
     * setSsl(false) makes the tree connect over plain TCP, which a bare ServerSocket can accept.
     */
    private fun tree(port: Int) = RemoteLogTree.Builder()
        .setName("Pixel 8")
        .setSystem("android")
        .setService("cascade")
        .setHost("localhost")
        .setPort(port)
        .setLogLevel(Log.INFO)
        .setSsl(false)
        .build()

    @Test
    fun sendsSyslogLinesAtOrAboveItsLevel() {
        // Port 0 lets the system choose a free port; use closes the collector once the test ends.
        ServerSocket(0).use { collector ->
            collector.soTimeout = 10_000
            val tree = tree(collector.localPort)
            // DEBUG is below INFO, so the first line read must be the info line.
            tree.d("not sent: below the level")
            tree.i("signed in")
            tree.e("failed\nsecond line")
            collector.accept().use { socket ->
                val lines = socket.getInputStream().bufferedReader()
                val info = lines.readLine()
                val error = lines.readLine()
                // In syslog, priority is facility × 8 + severity: 14 = 1 × 8 + 6 (informational);
                // the space in the name becomes an underscore.
                assertTrue(info, Regex("<14>1 \\S+Z android cascade Pixel_8 - - signed in").matches(info))
                // 11 = 1 × 8 + 3 (error); the newline in the message is sent as a space, so the
                // message stays one line.
                assertTrue(error, Regex("<11>1 \\S+Z android cascade Pixel_8 - - failed second line").matches(error))
            }
        }
    }

    @Test
    fun dropsLinesWhileTheCollectorIsUnreachable() {
        // The socket is closed as soon as its free port is read, so the tree gets a port with
        // nothing listening on it.
        val closedPort = ServerSocket(0).use { it.localPort }
        val tree = tree(closedPort)
        val start = System.nanoTime()
        // Each call must return without waiting on the unreachable collector.
        repeat(2_000) { tree.w("line $it") }
        // Logging never waits on the network.
        assertTrue(TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start) < 5)
    }
}
