// Stand-in for the update feed's server: answers any path, query ignored, with the contents of a
// versions file, read anew for each request.
package updateserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServer {
    private final HttpServer server;

    public UpdateServer(Path versionsFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(versionsFile);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The feed's address, for the system property update_json_url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/versions/raw/";
    }

    public void stop() {
        server.stop(0);
    }
}
