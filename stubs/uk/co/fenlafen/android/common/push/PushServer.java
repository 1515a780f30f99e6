// Stand-in for the app's own push registration server (not available): answers the client's
// GET <url>?device=android&token=<registration id> with 200 and prints each token it gets.
// Run: java stubs/uk/co/fenlafen/android/common/push/PushServer.java [port]  (default 8089)
package uk.co.fenlafen.android.common.push;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PushServer {

    public static final int DEFAULT_PORT = 8089;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, System.out);
        System.out.println("Push registration server listening on http://localhost:" + port + "/");
    }

    /** Listens on this machine only; each token received is printed to out as "token: <id>". */
    public static HttpServer start(int port, final PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String token = null;
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("token=")) {
                        token = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
                    }
                }
            }
            boolean ok = token != null && !token.isEmpty();
            exchange.sendResponseHeaders(ok ? 200 : 400, -1);
            exchange.close();
            if (ok) {
                out.println("token: " + token);
            }
        });
        server.start();
        return server;
    }
}
