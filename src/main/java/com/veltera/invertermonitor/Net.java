/*
 * Two GET transports that return a Resp holding status code and body. lan goes through
 * HttpURLConnection to the stored host. tor speaks SOCKS5 to Tor's local port by hand, then writes
 * a raw HTTP/1.0 request over the same socket. Both send the token as a Bearer header, and
 * readFully and readAll are the shared stream helpers.
 */
package com.veltera.invertermonitor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/** HTTP over the LAN, and HTTP over Tor — the .onion is reached through
 *  Tor's local SOCKS port directly. */
public class Net {

    public static class Resp { int code; String body; }

    /** Plain HTTP from the phone to the PC on the home WiFi. */
    static Resp lan(String host, String path, String token, int timeoutMs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + path).openConnection();
        c.setConnectTimeout(timeoutMs);
        // Reads get three times the connect timeout, so the 1500 ms passed by fetch gives 4500 ms.
        c.setReadTimeout(timeoutMs * 3);
        c.setRequestProperty("Authorization", "Bearer " + token);
        Resp r = new Resp();
        r.code = c.getResponseCode();
        // Status 400 and above carries its body on the error stream, which can be null; that case
        // becomes an empty body.
        InputStream s = r.code < 400 ? c.getInputStream() : c.getErrorStream();
        r.body = s == null ? "" : readAll(s);
        c.disconnect();
        return r;
    }

    /** GET over Tor: open port 80 on <onion> through the local Tor SOCKS
     *  listener, then plain HTTP/1.0 over the established connection. */
    static Resp tor(int socksPort, String onion, String path, String token) throws Exception {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress("", socksPort), 5000);
            s.setSoTimeout(60000);
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();

            // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication). The
            // server must answer version 5 with method 0.
            out.write(new byte[]{5, 1, 0});
            out.flush();
            byte[] g = new byte[2];
            readFully(in, g);
            if (g[0] != 5 || g[1] != 0) throw new Exception("socks greeting");

            byte[] host = onion.getBytes("US-ASCII");
            java.io.ByteArrayOutputStream req = new java.io.ByteArrayOutputStream();
            // CONNECT request: version 5, command 1, reserved 0, and address type 3 (domain name)
            // with a one-byte length, followed by the name and then port 80 as two big-endian
            // bytes.
            req.write(new byte[]{5, 1, 0, 3, (byte) host.length});
            req.write(host);
            req.write(0); req.write(80);
            out.write(req.toByteArray());
            out.flush();

            byte[] r = new byte[4];
            readFully(in, r);
            // Reply byte 1 is the SOCKS status; anything but 0 means Tor could not reach the onion
            // service.
            if (r[1] != 0) throw new Exception("onion unreachable (" + r[1] + ")");
            // skip the bound address: IPv4, IPv6 or length-prefixed name, plus port
            int skip = r[3] == 1 ? 4 + 2 : r[3] == 4 ? 16 + 2 : in.read() + 2;
            readFully(in, new byte[skip]);

            // Connection: close over HTTP/1.0 makes the server end the stream, which is what lets
            // readAll stop at end of stream.
            out.write(("GET " + path + " HTTP/1.0\r\nHost: " + onion + "\r\n"
                + "Authorization: Bearer " + token + "\r\nConnection: close\r\n\r\n")
                .getBytes("UTF-8"));
            out.flush();
            String resp = readAll(in);
            int sp = resp.indexOf(' '), sep = resp.indexOf("\r\n\r\n");
            Resp result = new Resp();
            // The status is the three characters after the first space: "HTTP/1.0 200 OK" gives
            // 200.
            result.code = Integer.parseInt(resp.substring(sp + 1, sp + 4));
            // The body is everything after the first blank line, taken as is.
            result.body = sep < 0 ? "" : resp.substring(sep + 4);
            return result;
        } finally {
            try { s.close(); } catch (Exception ignored) {}
        }
    }

    static void readFully(InputStream in, byte[] b) throws Exception {
        int off = 0;
        while (off < b.length) {
            // A read may return fewer bytes than asked, so the loop runs until the buffer is full;
            // reaching end of stream first is an error.
            int n = in.read(b, off, b.length - off);
            if (n < 0) throw new Exception("closed");
            off += n;
        }
    }

    static String readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        // The whole response is collected in memory and then decoded as UTF-8 in one go.
        return b.toString("UTF-8");
    }
}
