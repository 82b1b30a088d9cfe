package simon.kaelae.tvrecommendation

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Test helper: a local stand-in for the web services. Every http(s) URL the app opens goes to a
 * server on 127.0.0.1, which answers with the body a test gave for that host and path (404 for
 * the rest) and keeps each request as "METHOD url\nbody". The state lives in the system
 * properties, so every Robolectric sandbox shares the one server.
 */
object Web {
    @Suppress("UNCHECKED_CAST")
    private val routes: MutableMap<String, String>
        get() = System.getProperties().getOrPut("web.routes") { ConcurrentHashMap<String, String>() } as MutableMap<String, String>

    @Suppress("UNCHECKED_CAST")
    val requests: ConcurrentLinkedQueue<String>
        get() = System.getProperties().getOrPut("web.requests") { ConcurrentLinkedQueue<String>() } as ConcurrentLinkedQueue<String>

    /**
     * Answers GET or POST of [url] with [body], after [delay] ms, as a slow network would; a [url]
     * without a query answers every query.
     */
    fun answer(url: String, body: String, delay: Long = 0) {
        start()
        val u = URL(url)
        routes[u.host + u.path + (u.query?.let { "?$it" } ?: "")] = "$delay\n$body"
    }

    fun reset() {
        start()
        routes.clear()
        requests.clear()
    }

    @Synchronized
    private fun start() {
        if (System.getProperty("web.port") != null) return
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val routes = routes
        val requests = requests
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            requests.add("${exchange.requestMethod} https://$path${exchange.requestURI.rawQuery?.let { "?$it" } ?: ""}\n$body")
            val route = routes["$path?${exchange.requestURI.rawQuery}"] ?: routes[path]
            route?.let { Thread.sleep(it.substringBefore("\n").toLong()) }
            val answer = route?.substringAfter("\n")?.toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
            answer?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        System.setProperty("web.port", server.address.port.toString())
        val http = Class.forName("sun.net.www.protocol.http.Handler").getDeclaredConstructor().newInstance() as URLStreamHandler
        val local = object : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection =
                URL("http", "127.0.0.1", System.getProperty("web.port").toInt(), "/" + u.host + u.file, http).openConnection()
        }
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "http" || protocol == "https") local else null }
    }
}
