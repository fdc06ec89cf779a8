// The web around the app, on this machine only: an HTTPS server on 127.0.0.1 whose certificate the
// JVM trusts (the keystore named by -Djavax.net.ssl.trustStore, made by the build). It answers
// /generate_204 with 204 and /ip with the address it sees the request come from, as the probe and
// exit-witness URLs that Dart hands the engines expect.
package host

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A running local HTTPS server; [url] names one of its paths. */
class HostHttpsServer(private val server: HttpsServer) {
    val port: Int get() = server.address.port

    fun url(path: String): String = "https://127.0.0.1:$port$path"

    fun stop() = server.stop(0)
}

fun startHttpsServer(): HostHttpsServer {
    val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply {
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { load(it, password) }
    }
    val context = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers, null, null)
    }
    val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.httpsConfigurator = HttpsConfigurator(context)
    server.createContext("/") { exchange ->
        exchange.use {
            when (it.requestURI.path) {
                "/generate_204" -> it.sendResponseHeaders(204, -1)
                "/ip" -> {
                    val body = it.remoteAddress.address.hostAddress.toByteArray()
                    it.responseHeaders.add("Content-Type", "text/plain")
                    it.sendResponseHeaders(200, body.size.toLong())
                    it.responseBody.write(body)
                }
                else -> it.sendResponseHeaders(404, -1)
            }
        }
    }
    server.start()
    return HostHttpsServer(server)
}
