/*
 * Robolectric tests for Referral: a code taken from the install referrer, a code taken from a link
 * that opens MainActivity, and purchase reports that are queued in Referral's preferences until a
 * ReferralServer answers. The endpoint is switched with the referral.endpoint system property, and
 * AlertsTest's helpers supply a closed port and polling.
 */
package com.veltera.invertermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import referralserver.ReferralServer;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {

    Application app = RuntimeEnvironment.getApplication();

    /** The Play Store's install-referrer service, as the host hands it in. */
    void playReferrer(String referrer) throws Exception {
        // Binds a Binder under the install-referrer component; each call checks the interface
        // token, then replies with no exception, 1 to mark a present Bundle, and that Bundle
        // holding install_referrer.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService"), new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                Bundle b = new Bundle();
                b.putString("install_referrer", referrer);
                reply.writeNoException();
                reply.writeInt(1);
                b.writeToParcel(reply, 0);
                return true;
            }
        });
        // Clears Referral's preferences so that init reads the referrer again, then waits for its
        // ir_checked flag.
        Referral.p(app).edit().clear().apply();
        Referral.init(app);
        AlertsTest.waitFor(() -> Referral.p(app).getBoolean("ir_checked", false));
    }

    /**
     * "s=1234" is stored with the source "play"; the five digits "12345" leave the code empty.
     */
    @Test public void installReferrerStoresOnlyAFourDigitCode() throws Exception {
        playReferrer("utm_source=x&s=1234");
        assertEquals("1234", Referral.code(app));
        assertEquals("play", Referral.p(app).getString("src", ""));
        playReferrer("utm_source=x&s=12345");
        assertEquals("", Referral.code(app));
    }

    /**
     * The same intent is reused: three digits store nothing, then four digits are stored with the
     * source "link".
     */
    @Test public void linkThatOpensTheAppStoresItsCode() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/app?s=123"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals("", Referral.code(app));
        link.setData(Uri.parse("https://example.org/app?s=1234"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        assertEquals("1234", Referral.code(app));
        assertEquals("link", Referral.p(app).getString("src", ""));
    }

    /**
     * Counts the entries of the JSON array under "queue", treated as "[]" when absent.
     */
    int queued() throws Exception { return new JSONArray(Referral.p(app).getString("queue", "[]")).length(); }

    /**
     * Without a code nothing is queued. Two reports of the same order to a closed port leave one
     * entry kept for retry; once a ReferralServer answers, flush empties the queue and the server
     * holds the row with code 1234.
     */
    @Test public void purchaseReportIsQueuedOnceKeptWithNoAnswerAndSentWhenTheServerAnswers() throws Exception {
        Referral.reportPurchase(app, "GPA.1", 1700000000000L, "1.0");
        assertEquals(0, queued());                              // no code stored: nothing

        Referral.setCode(app, "1234", "link");
        System.setProperty("referral.endpoint", "http://" + AlertsTest.closedPort() + "/tribes/api/referral");
        Referral.reportPurchase(app, "GPA.1", 1700000000000L, "1.0");
        Referral.reportPurchase(app, "GPA.1", 1700000000000L, "1.0");
        Thread.sleep(1000);
        assertEquals(1, queued());                              // no answer: kept for retry

        HttpServer s = ReferralServer.start(0);
        try {
            System.setProperty("referral.endpoint", "http://localhost:" + s.getAddress().getPort() + "/tribes/api/referral");
            Referral.flush(app);
            AlertsTest.waitFor(() -> { try { return queued() == 0; } catch (Exception e) { return false; } });
            assertTrue(ReferralServer.orders.get("GPA.1").contains("\"code\":\"1234\""));
        } finally { s.stop(0); }
    }
}
