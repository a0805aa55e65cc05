/* Stand-in for the referral server behind Referral.ENDPOINT.  It takes the POSTed JSON rows at
 * /tribes/api/referral, keeps each order once (201 when new, 200 when already kept) and answers
 * 400 for a row without a 4-digit code and an order id.
 * Run: java stubs/referralserver/ReferralServer.java PORT, then start the app with
 * -Dreferral.endpoint=http://localhost:PORT/tribes/api/referral */
package referralserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReferralServer {

    static final Pattern ORDER = Pattern.compile("\"order_id\"\\s*:\\s*\"([^\"]+)\"");
    static final Pattern CODE = Pattern.compile("\"code\"\\s*:\\s*\"[0-9]{4}\"");

    /** The rows kept, by order id. */
    public static final Map<String, String> orders = new ConcurrentHashMap<>();

    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/tribes/api/referral", x -> {
            String row = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = ORDER.matcher(row);
            int code = !"POST".equals(x.getRequestMethod()) ? 405
                : !m.find() || !CODE.matcher(row).find() ? 400
                : orders.putIfAbsent(m.group(1), row) == null ? 201 : 200;
            if (code == 201) System.out.println(row);
            x.sendResponseHeaders(code, -1);
            x.close();
        });
        s.start();
        return s;
    }

    public static void main(String[] a) throws Exception {
        start(Integer.parseInt(a[0]));
    }
}
