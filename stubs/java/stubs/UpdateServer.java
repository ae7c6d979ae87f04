package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the update server: answers every GET with {"version_code": N}, N given when it
 * starts. Run alone as: java stubs.UpdateServer PORT VERSION_CODE
 */
public class UpdateServer {

    /**
     * Listens on 127.0.0.1 at port (0 for any free one); the caller stops it.
     */
    public static HttpServer start(int port, final int versionCode) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("{\"version_code\": " + versionCode + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders("GET".equals(exchange.getRequestMethod()) ? 200 : 405, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * The URL to give the app in the system property listentogether.update_url.
     */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app/appupdate.php";
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("update server at " + url(server));
    }
}
