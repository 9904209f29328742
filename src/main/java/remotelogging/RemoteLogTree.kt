package remotelogging

import android.util.Log
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import timber.log.Timber

/**
 * A Timber tree that sends each log line at or above its level to a remote syslog collector
 * (RFC 5424 over TCP, one line per message; TLS when ssl is set). Lines are sent in order by one
 * background thread; while the collector cannot be reached, lines are dropped rather than kept, so
 * logging never waits on the network. Built with [Builder].
 */
class RemoteLogTree private constructor(
    private val name: String,
    private val system: String,
    private val service: String,
    private val host: String,
    private val port: Int,
    private val logLevel: Int,
    private val ssl: Boolean
) : Timber.Tree() {

    companion object {
        private const val QUEUE_LIMIT = 500
        private const val CONNECT_TIMEOUT_MILLIS = 10_000
    }

    private val queue = LinkedBlockingQueue<String>(QUEUE_LIMIT)

    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    private val sender = Thread({ sendLoop() }, "RemoteLogTree-$host").apply {
        isDaemon = true
        start()
    }

    override fun isLoggable(tag: String?, priority: Int): Boolean = priority >= logLevel

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val text = if (t != null) "$message ${Log.getStackTraceString(t)}" else message
        // A full queue drops the line.
        queue.offer(format(priority, tag, text.replace('\n', ' ')))
    }

    /** `<PRI>1 TIMESTAMP HOSTNAME APP-NAME PROCID MSGID - MSG`, facility user (1). */
    private fun format(priority: Int, tag: String?, text: String): String {
        val severity = when (priority) {
            Log.ASSERT -> 2
            Log.ERROR -> 3
            Log.WARN -> 4
            Log.INFO -> 6
            else -> 7
        }
        val timestamp = synchronized(timestampFormat) { timestampFormat.format(Date()) }
        return "<${8 + severity}>1 $timestamp ${field(system)} ${field(service)} ${field(name)} ${field(tag)} - $text\n"
    }

    private fun field(value: String?): String =
        if (value.isNullOrBlank()) "-" else value.replace(' ', '_')

    private fun sendLoop() {
        var socket: Socket? = null
        var out: OutputStream? = null
        while (true) {
            val line = queue.take()
            try {
                if (out == null) {
                    socket = connect()
                    out = socket.getOutputStream()
                }
                out!!.write(line.toByteArray(Charsets.UTF_8))
                out.flush()
            } catch (e: Exception) {
                // The collector is unreachable: drop this line, close, connect again for the next.
                try { socket?.close() } catch (ignored: Exception) { }
                socket = null
                out = null
            }
        }
    }

    private fun connect(): Socket {
        val plain = Socket()
        try {
            plain.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS)
        } catch (e: Exception) {
            plain.close() // a socket that never connected holds its descriptor until closed
            throw e
        }
        if (!ssl) return plain
        val secure = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, host, port, true) as SSLSocket
        try {
            // The handshake fails unless the certificate names host.
            secure.sslParameters = secure.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
            secure.startHandshake()
        } catch (e: Exception) {
            secure.close() // also closes the underlying plain socket
            throw e
        }
        return secure
    }

    class Builder {
        private var name = ""
        private var system = ""
        private var service = ""
        private var host = ""
        private var port = 0
        private var logLevel = Log.INFO
        private var ssl = false

        fun setName(name: String) = apply { this.name = name }
        fun setSystem(system: String) = apply { this.system = system }
        fun setService(service: String) = apply { this.service = service }
        fun setHost(host: String) = apply { this.host = host }
        fun setPort(port: Int) = apply { this.port = port }
        fun setLogLevel(logLevel: Int) = apply { this.logLevel = logLevel }
        fun setSsl(ssl: Boolean) = apply { this.ssl = ssl }
        fun build() = RemoteLogTree(name, system, service, host, port, logLevel, ssl)
    }
}
