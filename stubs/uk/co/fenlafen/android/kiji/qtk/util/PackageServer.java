// Stand-in for the app's web package server (not available): serves the zip file it is given at
// https://localhost:<port>/scanner/qtkwebbundle.zip (HEAD and GET, with Last-Modified from the
// file's modification time), 404 for anything else, and prints each request it answers.
// Its certificate is a self-signed one for localhost, in a PKCS12 keystore that it makes with the
// JDK's keytool when the file is missing (password "changeit").
// Run: java stubs/uk/co/fenlafen/android/kiji/qtk/util/PackageServer.java package.zip [port] [keystore]
//      (defaults 8443 and package-server.p12)
package uk.co.fenlafen.android.kiji.qtk.util;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PackageServer {

    public static final int DEFAULT_PORT = 8443;
    public static final String PATH = "/scanner/qtkwebbundle.zip";
    public static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        File zip = new File(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        File keystore = new File(args.length > 2 ? args[2] : "package-server.p12");
        start(zip, port, keystore, System.out);
        System.out.println("Package server listening on https://localhost:" + port + PATH
                + " (certificate in " + keystore.getAbsolutePath() + ")");
    }

    /** Listens on this machine only, serving zip; each request answered is printed to out. */
    public static HttpsServer start(final File zip, int port, File keystore, final PrintStream out)
            throws IOException, GeneralSecurityException, InterruptedException {
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            boolean found = PATH.equals(exchange.getRequestURI().getPath()) && zip.isFile()
                    && (method.equals("GET") || method.equals("HEAD"));
            if (found) {
                exchange.getResponseHeaders().set("Content-Type", "application/zip");
                exchange.getResponseHeaders().set("Last-Modified",
                        DateTimeFormatter.RFC_1123_DATE_TIME.format(
                                Instant.ofEpochMilli(zip.lastModified()).atZone(ZoneOffset.UTC)));
                boolean get = method.equals("GET");
                exchange.sendResponseHeaders(200, get ? zip.length() : -1);
                if (get) {
                    try (InputStream in = new FileInputStream(zip);
                         OutputStream body = exchange.getResponseBody()) {
                        in.transferTo(body);
                    }
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
            out.println(method + " " + exchange.getRequestURI() + " " + (found ? 200 : 404));
        });
        server.start();
        return server;
    }

    /** The server's key from keystore, made first (self-signed for localhost) when missing. */
    private static SSLContext sslContext(File keystore)
            throws IOException, GeneralSecurityException, InterruptedException {
        if (!keystore.isFile()) {
            File keytool = new File(System.getProperty("java.home"), "bin/keytool");
            Process process = new ProcessBuilder(keytool.getPath(), "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
