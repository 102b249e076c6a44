/*
 * Stand-in for the licence server, which can't be had: it answers the app's two requests,
 * GET /rest.php/applicense/getLicenseInfo/?ActivationCode=... with or without &NewActivation=on,
 * and always refuses. The answer holds the request's own parameters and licensestatus 0, which
 * License.Load reads as "no such licence" (INEXISTENT).
 */
package standins;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import org.json.JSONObject;

public class LicenceServerStandIn {

    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/rest.php/applicense/getLicenseInfo/", exchange -> {
            StringBuilder answer = new StringBuilder("{");
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                answer.append(JSONObject.quote(URLDecoder.decode(nameValue[0], "UTF-8"))).append(':')
                        .append(JSONObject.quote(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "")).append(',');
            }
            byte[] body = answer.append("\"licensestatus\":0}").toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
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
