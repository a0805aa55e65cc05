/* Stand-in for the PC's inverter health monitor, the server behind /inverters/api/alerts.
 * GET /inverters/api/alerts?since=N answers {"last_id": ..., "events": [...]} with the events
 * whose id is above N, read at each request from the events file: one JSON object a line, each
 * with id, ts, type, level and text.  A request without "Authorization: Bearer <token>" gets 401.
 * Run: java stubs/pcmonitor/PcMonitor.java PORT TOKEN EVENTS_FILE ONION CLIENT_KEY NAME
 * It prints the pairing text that the PC's QR code holds. */
package pcmonitor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PcMonitor {

    static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\\d+)");
    static final Pattern SINCE = Pattern.compile("(?:^|&)since=(\\d+)");

    /** Serves on loopback; port 0 takes a free one. */
    public static HttpServer start(int port, String token, File events) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/inverters/api/alerts", x -> {
            int code = 200;
            String body;
            if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                body = "{\"error\":\"unauthorized\"}";
            } else {
                String q = x.getRequestURI().getQuery();
                Matcher m = SINCE.matcher(q == null ? "" : q);
                long since = m.find() ? Long.parseLong(m.group(1)) : 0, last = 0;
                StringBuilder ev = new StringBuilder();
                for (String line : Files.readAllLines(events.toPath())) {
                    Matcher id = ID.matcher(line);
                    if (!id.find()) continue;
                    long n = Long.parseLong(id.group(1));
                    last = Math.max(last, n);
                    if (n > since) ev.append(ev.length() == 0 ? "" : ",").append(line.trim());
                }
                body = "{\"last_id\":" + last + ",\"events\":[" + ev + "]}";
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(code, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }

    public static void main(String[] a) throws Exception {
        HttpServer s = start(Integer.parseInt(a[0]), a[1], new File(a[2]));
        System.out.println("{\"lan\":\"" + s.getAddress().getAddress().getHostAddress() + ":" + s.getAddress().getPort()
            + "\",\"onion\":\"" + a[3] + "\",\"token\":\"" + a[1] + "\",\"key\":\"" + a[4] + "\",\"name\":\"" + a[5] + "\"}");
    }
}
