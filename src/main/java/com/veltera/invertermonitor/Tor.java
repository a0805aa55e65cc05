/*
 * Controls an embedded Tor client used to reach the PC's onion address. start writes the
 * client-auth key and a torrc and then binds TorService. socksPort is polled until bootstrap
 * reports 100 percent and then returns the SOCKS port, while stop unbinds and resets everything.
 * svc, state and percent are static volatile fields read from other threads, and a non-null conn
 * marks that start has already run.
 */
package com.veltera.invertermonitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;

import net.freehaven.tor.control.TorControlConnection;

import org.torproject.jni.TorService;

/** Embedded Tor via the tor-android TorService.  We manage its lifecycle
 *  only — the bound service, the local SOCKS port and the bootstrap
 *  state. */
public class Tor {

    static volatile TorService svc;
    static volatile String state = "off";
    static volatile int percent;
    static ServiceConnection conn;

    static synchronized void start(Context c, String onion, String clientKey) {
        // Already started: a later call keeps the first configuration, even with a different onion
        // or key, until stop clears conn.
        if (conn != null) return;
        try {
            // Install the pairing's client-auth key for the onion service.
            File dir = new File(c.getFilesDir(), "onion_auth");
            dir.mkdirs();
            // Clearing the directory leaves only the current pairing's key for Tor to load.
            for (File f : dir.listFiles())
                f.delete();
            if (onion != null && clientKey != null && !clientKey.isEmpty()) {
                // The auth line uses the address without its .onion suffix: "abc.onion" becomes
                // "abc".
                String id = onion.replace(".onion", "").trim();
                write(new File(dir, "home.auth_private"),
                    id + ":descriptor:x25519:" + clientKey.trim() + "\n");
            }

            // SOCKS auto: Tor picks the port; we read it back from the service.
            File torrc = TorService.getTorrc(c);
            write(torrc, "SOCKSPort auto\nHTTPTunnelPort 0\nAvoidDiskWrites 1\n"
                + "ClientOnly 1\nClientOnionAuthDir " + dir.getAbsolutePath() + "\n");
        } catch (Exception e) { state = "error"; return; }

        // Reached only when both files were written; after a write failure state stays error and
        // nothing is bound, so socksPort keeps returning -1.
        state = "starting";
        conn = new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) {
                svc = ((TorService.LocalBinder) b).getService();
            }
            // A disconnect clears svc but not conn, so start stays a no-op until stop is called.
            public void onServiceDisconnected(ComponentName n) { svc = null; state = "off"; }
        };
        // Bound through the application context so the binding outlives the calling activity; stop
        // unbinds through the same context.
        c.getApplicationContext().bindService(
            new Intent(c, TorService.class), conn, Context.BIND_AUTO_CREATE);
    }

    static synchronized void stop(Context c) {
        if (conn != null) try { c.getApplicationContext().unbindService(conn); }
            catch (Exception ignored) {}
        conn = null;
        svc = null;
        state = "off";
        percent = 0;
    }

    /** Local SOCKS5 port, or -1 until Tor is fully bootstrapped. */
    static int socksPort() {
        // Copied once so a concurrent stop can't null it between the checks below.
        TorService s = svc;
        if (s == null) return -1;
        try {
            TorControlConnection cc = s.getTorControlConnection();
            if (cc == null) return -1;
            String boot = cc.getInfo("status/bootstrap-phase");
            int p = boot.indexOf("PROGRESS=");
            if (p >= 0) {
                int e = boot.indexOf(' ', p);
                // A phase such as "PROGRESS=85 TAG=..." gives 85, so -1 is returned; percent keeps
                // the last parsed value between calls.
                percent = Integer.parseInt(boot.substring(p + 9, e < 0 ? boot.length() : e));
            }
            if (percent < 100) return -1;
            state = "";
            int port = s.getSocksPort();
            // A port of 0 or below is reported as -1, the same as not ready.
            return port > 0 ? port : -1;
        } catch (Exception e) { return -1; }
    }

    static void write(File f, String s) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(s.getBytes("UTF-8")); }
    }
}
