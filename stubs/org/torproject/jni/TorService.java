/* Stand-in for tor-android's TorService (native Tor: not served as a jar and not runnable
 * on the JVM).  Only the members that the app calls.  It answers jtorctl's real
 * TorControlConnection on a loopback control port (GETINFO status/bootstrap-phase, PROGRESS=100
 * once its SOCKS listener is up) and runs a SOCKS5 listener on loopback that relays each
 * CONNECT to the host:port named by the system property "torservice.relay", since no onion
 * can be reached here: point it at the PC monitor stand-in. */
package org.torproject.jni;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.freehaven.tor.control.TorControlConnection;

public class TorService extends Service {

    public class LocalBinder extends Binder {
        public TorService getService() { return TorService.this; }
    }

    ServerSocket socks, control;
    TorControlConnection conn;

    public static File getTorrc(Context c) { return new File(c.getFilesDir(), "torrc"); }

    public int getSocksPort() { return socks == null ? -1 : socks.getLocalPort(); }

    public synchronized TorControlConnection getTorControlConnection() {
        try {
            if (conn == null && control != null)
                conn = new TorControlConnection(new Socket(InetAddress.getLoopbackAddress(), control.getLocalPort()));
        } catch (Exception e) { return null; }
        return conn;
    }

    @Override public IBinder onBind(Intent i) { return new LocalBinder(); }

    @Override public void onCreate() {
        try {
            control = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            socks = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        } catch (Exception e) { throw new RuntimeException(e); }
        loop(control, this::answerControl);
        loop(socks, this::relay);
    }

    @Override public void onDestroy() {
        try { socks.close(); control.close(); } catch (Exception ignored) {}
    }

    interface Handler { void handle(Socket s) throws Exception; }
    interface Task { void run() throws Exception; }

    static void loop(ServerSocket ss, Handler h) {
        thread(() -> {
            while (!ss.isClosed()) {
                Socket s = ss.accept();
                thread(() -> { try (Socket x = s) { h.handle(x); } });
            }
        });
    }

    static void thread(Task r) {
        Thread t = new Thread(() -> { try { r.run(); } catch (Exception ignored) {} });
        t.setDaemon(true);
        t.start();
    }

    /** Both listeners are up before this answers, so bootstrap is always done. */
    void answerControl(Socket s) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
        OutputStream out = s.getOutputStream();
        for (String line; (line = in.readLine()) != null; ) {
            String reply = line.equals("GETINFO status/bootstrap-phase")
                ? "250-status/bootstrap-phase=NOTICE BOOTSTRAP PROGRESS=100 TAG=done SUMMARY=\"Done\"\r\n250 OK\r\n"
                : "510 Unrecognized command\r\n";
            out.write(reply.getBytes("US-ASCII"));
            out.flush();
        }
    }

    /** SOCKS5, no authentication, CONNECT only; the target is replaced by the relay setting. */
    void relay(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        if (in.readUnsignedByte() != 5) return;
        in.readFully(new byte[in.readUnsignedByte()]);
        out.write(new byte[]{5, 0});
        byte[] head = new byte[4];
        in.readFully(head);
        int atyp = head[3];
        in.readFully(new byte[(atyp == 1 ? 4 : atyp == 4 ? 16 : in.readUnsignedByte()) + 2]);
        String[] to = System.getProperty("torservice.relay", "").split(":");
        Socket t;
        try {
            if (head[1] != 1) throw new Exception("only CONNECT");
            t = new Socket(to[0], Integer.parseInt(to[1]));
        } catch (Exception e) {
            out.write(new byte[]{5, 4, 0, 1, 0, 0, 0, 0, 0, 0});   // host unreachable
            return;
        }
        try (Socket target = t) {
            out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();
            InputStream back = target.getInputStream();
            thread(() -> in.transferTo(target.getOutputStream()));
            back.transferTo(out);
        }
    }
}
