// Stand-in for the SDK's servers, which cannot be had here. Serves the documents in stubs/data at the
// paths the repositories ask for, answers the geo lookup from stubs/data/geo.txt by the caller's
// address, and keeps and prints each posted done log. Runs in-process on a free loopback port.
package com.inmobi.choice.stubs

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

object StubServer {
    private val data = File("stubs/data")
    val doneLogs = CopyOnWriteArrayList<String>()

    /** The started server's address, for the SDK's server setting. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val body = when (path) {
                "log" -> exchange.requestBody.readBytes().decodeToString().also {
                    doneLogs.add(it)
                    println("Stub server got done log: $it")
                }
                "geo-ip" -> File(data, "geo.txt").readLines().map { it.split(" ") }
                    .find { it[0] == exchange.remoteAddress.address.hostAddress }
                    ?.let { """{"country":"${it[1]}","region":"${it[2]}"}""" }
                else -> File(data, path).takeIf { it.isFile }?.readText()
            }
            val bytes = (body ?: "").toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        "http://localhost:${server.address.port}/"
    }
}
