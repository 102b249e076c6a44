/*
 * Stand-in for the exercise catalogue server, which can't be had: it serves the folder
 * stubs/catalogue/ under /catalogue/, with /catalogue/index listing every file in it as one
 * relative path a line.
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CatalogueServerStandIn {

    private static final Path FOLDER = Paths.get("stubs", "catalogue");

    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/catalogue/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring("/catalogue/".length());
            byte[] body;
            if (path.equals("index")) {
                try (Stream<Path> files = Files.walk(FOLDER)) {
                    body = files.filter(Files::isRegularFile).sorted()
                            .map(file -> FOLDER.relativize(file).toString().replace(File.separatorChar, '/') + "\n")
                            .collect(Collectors.joining()).getBytes("UTF-8");
                }
            } else if (Files.isRegularFile(FOLDER.resolve(path))) {
                body = Files.readAllBytes(FOLDER.resolve(path));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
