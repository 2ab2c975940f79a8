/*
 * Serves canned HTTP replies to the tests on a loopback port that the OS picks. Every request's
 * path and raw query is appended to requests before its handler runs. The handler gets the query
 * and form parameters merged into one map, and a form value wins over a query value of the same
 * name. Routes are looked up per request, so tests can add or replace them after start.
 */
package com.lorsalin.tv

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * A local HTTP server for tests. Each route answers from the request's query and form parameters;
 * unknown paths get 404. Start it with [start]; [url] is its base ("http://127.0.0.1:port/").
 */
class TestServer : Closeable {
    class Reply(val body: ByteArray, val code: Int = 200, val type: String = "application/json")

    /**
     * Port 0 lets the OS choose a free port, which url then reports; the second 0 asks for the
     * default backlog.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = mutableMapOf<String, (Map<String, String>) -> Reply>()
    /**
     * Handlers run on the server's thread while the tests read this list, so it is wrapped as
     * synchronized.
     */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun route(path: String, handler: (Map<String, String>) -> Reply) { routes[path] = handler }
    fun json(path: String, handler: (Map<String, String>) -> String) = route(path) { Reply(handler(it).toByteArray()) }

    fun start(): TestServer {
        // One root context catches every path, so an unrouted path gets the 404 reply below.
        server.createContext("/") { ex ->
            val params = parse(ex.requestURI.rawQuery) + parse(ex.requestBody.readBytes().decodeToString())
            requests += ex.requestURI.path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
            val reply = routes[ex.requestURI.path]?.invoke(params) ?: Reply("not found".toByteArray(), 404, "text/plain")
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.code, reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        }
        server.start()
        return this
    }

    /** Points the app's panel (PanelConfig) at this server. */
    fun asPanel(): TestServer { System.setProperty("lorsalin.panel.url", url); return this }

    override fun close() { server.stop(0); System.clearProperty("lorsalin.panel.url") }

    /**
     * For example "a=1&b&c=x%20y=z" gives a=1 and c="x y=z": pieces without '=' are dropped, limit
     * 2 keeps later '=' signs in the value, and null gives an empty map.
     */
    private fun parse(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
}
