// The web around the app, on this machine only: an HTTPS server on 127.0.0.1 whose certificate the
// JVM trusts (the keystore named by -Djavax.net.ssl.trustStore, made by the build). It answers
// /generate_204 with 204 and /ip with the address it sees the request come from, as the probe and
// exit-witness URLs that Dart hands the engines expect. The public IP lookup services that the app
// names (ipwho.is over HTTPS, ip-api.com over HTTP) are played on free ports of 127.0.0.1, where the
// test JVM's hosts file points their names and the core's SOCKS server sends their ports (443, 80): each answers "/" or "/json/" in its
// service's form with the address the request came from, as a loopback that no country holds.
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import standin.Socks5Server
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A running local HTTP(S) server; [url] names one of its paths. */
class HostHttpsServer(private val server: HttpServer) {
    val port: Int get() = server.address.port

    fun url(path: String): String = "${if (server is HttpsServer) "https" else "http"}://127.0.0.1:$port$path"

    fun stop() = server.stop(0)
}

/** An HTTPS server on a free port of 127.0.0.1; with [standsFor], the core's SOCKS server sends that port here. */
fun startHttpsServer(standsFor: Int? = null): HostHttpsServer {
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply {
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
    }
    val context = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
    }
    val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.httpsConfigurator = HttpsConfigurator(context)
    return serve(server, standsFor)
}

/** The plain HTTP form of the same server, playing port [standsFor] of 127.0.0.1. */
fun startHttpServer(standsFor: Int): HostHttpsServer =
    serve(HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0), standsFor)

private fun serve(server: HttpServer, standsFor: Int?): HostHttpsServer {
    standsFor?.let { Socks5Server.redirectLoopbackPort(it, server.address.port) }
    server.createContext("/") { exchange ->
        exchange.use {
            val address = it.remoteAddress.address.hostAddress
            when (it.requestURI.path) {
                "/generate_204" -> it.sendResponseHeaders(204, -1)
                "/ip" -> it.answer("text/plain", address)
                "/" -> it.answer("application/json", """{"success": true, "ip": "$address", "country_code": "ZZ", "city": "Loopback"}""")
                "/json/" -> it.answer("application/json", """{"query": "$address", "countryCode": "ZZ", "city": "Loopback"}""")
                else -> it.sendResponseHeaders(404, -1)
            }
        }
    }
    server.start()
    return HostHttpsServer(server)
}

private fun HttpExchange.answer(type: String, text: String) {
    val body = text.toByteArray()
    responseHeaders.add("Content-Type", type)
    sendResponseHeaders(200, body.size.toLong())
    responseBody.write(body)
}
