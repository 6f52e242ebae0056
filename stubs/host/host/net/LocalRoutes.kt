// Stand-in for the outside hosts' addresses in runs: a URL stream handler factory, installed once per JVM, that sends
// http(s) to a routed host to a server on 127.0.0.1 and leaves every other URL to Java's own handlers.
package host.net

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object LocalRoutes {
    private const val PREFIX = "host.net.route."

    /** From now on http(s)://[host]/path reaches http://127.0.0.1:[port]/path. */
    fun route(host: String, port: Int) {
        install()
        System.setProperty(PREFIX + host, port.toString())
    }

    private fun install() {
        synchronized(System.getProperties()) {
            // the JVM takes one factory: a property (not a field) tells every class loader it is there
            if (System.getProperty(PREFIX + "installed") != null) return
            // URLs made before the factory keep Java's handlers; a URL made in their context inherits the handler
            val java = mapOf("http" to URL("http://127.0.0.1/"), "https" to URL("https://127.0.0.1/"))
            URL.setURLStreamHandlerFactory { protocol -> java[protocol]?.let { Handler(it) } }
            System.setProperty(PREFIX + "installed", "true")
        }
    }

    private class Handler(private val java: URL) : URLStreamHandler() {
        override fun openConnection(u: URL): URLConnection {
            val port = System.getProperty(PREFIX + u.host)
                ?: return URL(java, u.toExternalForm()).openConnection()
            return URL("http://127.0.0.1:$port${u.file}").openConnection()
        }
    }
}
