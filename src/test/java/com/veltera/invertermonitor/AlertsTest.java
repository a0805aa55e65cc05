/*
 * Robolectric tests that drive Alerts against a local HTTP server started by PcMonitor with token
 * s3cret, which serves the events appended to a temporary JSON-lines file. Each test pairs by
 * writing the preferences directly, appends events, then runs Alerts.check or the job. It then
 * checks the al_last bookmark, al_checked, the posted notifications or the JobScheduler. The last
 * test binds TorService so that the away path goes through a SOCKS port relayed to the same
 * server. After each test the server and Tor are stopped, so no state reaches the next test.
 */
package com.veltera.invertermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.torproject.jni.TorService;

import pcmonitor.PcMonitor;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * Gives each test its own empty events file.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences p = Alerts.sp(app);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    File events;
    HttpServer pc;
    String lan;

    @Before public void startPc() throws Exception {
        events = tmp.newFile("events.jsonl");
        // Port 0 takes a free port; lan is then the host:port on which the server really listens.
        pc = PcMonitor.start(0, "s3cret", events);
        lan = pc.getAddress().getAddress().getHostAddress() + ":" + pc.getAddress().getPort();
    }

    /**
     * Stops Tor as well, so Tor.state and its port do not leak into the next test.
     */
    @After public void stopPc() { pc.stop(0); Tor.stop(app); }

    /**
     * Appends one event line; ts is 1700000000 + id seconds, so event 2 has ts 1700000002, which
     * the test expects as the notification time 1700000002000 ms. The server rereads the file on
     * each request, so appended events show up at the next check.
     */
    void event(long id, String type, String level) throws Exception {
        Files.writeString(events.toPath(), "{\"id\":" + id + ",\"ts\":" + (1700000000 + id) + ",\"type\":\"" + type
            + "\",\"level\":\"" + level + "\",\"text\":\"event " + id + "\"}\n", java.nio.file.StandardOpenOption.APPEND);
    }

    /**
     * Writes the same keys that MainActivity.pair stores, with the token the server expects.
     */
    void pair(String lanAddress, String onion) {
        p.edit().putString("lan", lanAddress).putString("onion", onion).putString("token", "s3cret")
            .putString("key", "CLIENTKEY").putString("name", "Shed").apply();
    }

    /**
     * Binds a free port and closes it on return, leaving an address where nothing was listening at
     * that moment, so a LAN attempt there fails.
     */
    static String closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return "127.0.0.1:" + s.getLocalPort(); }
    }

    /**
     * Polls every 20 ms for up to 30 s and idles the main looper each round, so work posted to the
     * main thread (e.g. runOnUiThread) can run; past the limit it fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The first check only records the highest id (1) and posts nothing. The second check sees
     * events 2 to 4 with the fault type switched off: event 2 goes to the info channel, event 3 to
     * the urgent one titled after the name "Shed", event 4 is skipped, and the bookmark still
     * moves on to 4.
     */
    @Test public void homeCheckPostsNewWantedEventsAfterTheFirstRunSetsTheBookmark() throws Exception {
        pair(lan, "");
        event(1, "grid", "warn");
        Alerts.check(app, 5000);
        assertEquals(1, p.getLong("al_last", -1));
        assertEquals(0, shadowOf(nm).size());

        p.edit().putBoolean("fault", false).apply();
        event(2, "batt_full", "");
        event(3, "grid", "warn");
        event(4, "fault", "warn");
        Alerts.check(app, 5000);
        assertEquals(2, shadowOf(nm).size());
        // Notification ids are 1000 plus the event id.
        Notification good = shadowOf(nm).getNotification(1002), bad = shadowOf(nm).getNotification(1003);
        assertEquals(Alerts.CH_INFO, good.getChannelId());
        assertEquals(1700000002000L, good.when);
        assertEquals(Alerts.CH_URGENT, bad.getChannelId());
        assertEquals("Shed: needs a look", shadowOf(bad).getContentTitle().toString());
        assertEquals(1700000003000L, bad.when);
        assertNull(shadowOf(nm).getNotification(1004));
        assertEquals(4, p.getLong("al_last", -1));
        assertTrue(p.getLong("al_checked", 0) > 0);
    }

    /**
     * The stored bookmark 50 is above the server's last id 3, so it is reset to 3 and nothing is
     * posted, as on a first run.
     */
    @Test public void eventIdsThatWentBackResetTheBookmark() throws Exception {
        pair(lan, "");
        p.edit().putLong("al_last", 50).apply();
        event(3, "grid", "warn");
        Alerts.check(app, 5000);
        assertEquals(3, p.getLong("al_last", -1));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test public void wrongTokenOrNoPairingPostsNothing() throws Exception {
        event(1, "grid", "warn");
        Alerts.check(app, 5000);                      // not paired: nothing asked
        // -1 is the default, so the bookmark was never written because no request was made.
        assertEquals(-1, p.getLong("al_last", -1));
        pair(lan, "");
        // Setting al_last to 0 makes the check expect new events; the 401 answer to the wrong
        // token surfaces as the exception "not at home".
        p.edit().putString("token", "wrong").putLong("al_last", 0).apply();
        assertEquals("not at home", assertThrows(Exception.class, () -> Alerts.check(app, 5000)).getMessage());
        assertEquals(0, shadowOf(nm).size());
    }

    /**
     * A boot broadcast registers one periodic job at the default 15 minutes, 15 × 60000 = 900000
     * ms; after the master switch is turned off, the same broadcast leaves no job pending.
     */
    @Test public void bootRegistersTheJobWhenPairedAndCancelsItWhenAlertsAreOff() {
        JobScheduler js = app.getSystemService(JobScheduler.class);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
        pair(lan, "");
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        List<JobInfo> jobs = js.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(15 * 60000L, jobs.get(0).getIntervalMillis());
        p.edit().putBoolean("al_master", false).apply();
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    /** LAN doesn't answer: the job reaches the .onion through Tor (the TorService stand-in relays
     *  its SOCKS port to the PC monitor stand-in), then stops Tor unless the app is visible. */
    @Test public void awayTheJobGoesThroughTorAndStopsItUnlessTheAppIsVisible() throws Exception {
        // Every SOCKS CONNECT is relayed to the home server; together with a LAN address that
        // refuses connections and a non-empty onion, this forces the Tor path.
        System.setProperty("torservice.relay", lan);
        TorService tor = Robolectric.setupService(TorService.class);
        // Makes bindService to TorService hand out this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TorService.class), tor.onBind(null));
        pair(closedPort(), "abcdefghij.onion");
        p.edit().putLong("al_last", 0).apply();
        event(1, "grid", "warn");

        MainActivity.visible = false;                 // an earlier test may have left a screen resumed
        runJob();
        assertEquals(1, shadowOf(nm).size());
        // The client key is written as "<onion name without .onion>:descriptor:x25519:<key>", and
        // Tor is off again after the job because the screen is not visible.
        assertEquals("abcdefghij:descriptor:x25519:CLIENTKEY\n", new String(Files.readAllBytes(
            new File(app.getFilesDir(), "onion_auth/home.auth_private").toPath())));
        assertTrue(new String(Files.readAllBytes(TorService.getTorrc(app).toPath())).contains("SOCKSPort auto"));
        assertEquals("off", Tor.state);

        // With the screen visible, Tor is left running: percent 100 and a live SOCKS port. visible
        // is then reset so that later tests start hidden.
        MainActivity.visible = true;
        event(2, "grid", "warn");
        runJob();
        MainActivity.visible = false;
        assertEquals(2, shadowOf(nm).size());
        assertEquals(100, Tor.percent);
        assertTrue(Tor.socksPort() > 0);
    }

    /**
     * Starts the job with no parameters and waits until it reports jobFinished.
     */
    void runJob() throws Exception {
        Alerts job = Robolectric.setupService(Alerts.class);
        job.onStartJob(null);
        waitFor(() -> shadowOf(job).getIsJobFinished());
    }
}
