// Stand-in for the dispatch server (https://dispatch.example/meevoapp/api.php), which can't be had
// here: an HTTPS server on this machine, 127.0.0.1:443, answering as dispatch.example. It takes the
// app's update_location POSTs and keeps and prints each driver id with its latitude and longitude.
// The JVM settings in pom.xml point dispatch.example here (stubs/hosts) and give the key store that
// the build makes, whose certificate the app trusts.
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.LinkedBlockingQueue
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object DispatchServer {
    data class Fix(val driverId: String, val lat: Double, val lng: Double)

    val locations = LinkedBlockingQueue<Fix>()

    /** Started once for the JVM, on first use. */
    val server: HttpsServer by lazy {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers
        val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/meevoapp/api.php") { exchange ->
                val form = exchange.requestBody.reader().readText().split("&")
                    .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                val fix = if (form["action"] == "update_location") Fix(form["driver_id"] ?: "", form["lat"]!!.toDouble(), form["lng"]!!.toDouble()) else null
                if (fix != null) { locations.add(fix); println("dispatch: driver ${fix.driverId} at ${fix.lat}, ${fix.lng}") }
                exchange.sendResponseHeaders(if (fix != null) 200 else 400, -1)
                exchange.close()
            }
            start()
        }
    }
}
