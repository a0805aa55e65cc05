/*
 * Robolectric tests for the start screen and ScanActivity that find views by walking the window's
 * view tree. One test pairs end to end: it clicks the pair button, feeds a camera frame drawn from
 * a QR code of PAIRING into ScanActivity, hands its result back to MainActivity, then checks the
 * stored keys, the pairing line and the job. Others cover a refused pairing text, a camera that
 * will not open, and the status shown after a failed Check now.
 */
package com.veltera.invertermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A full pairing text with all five fields that MainActivity.pair stores.
     */
    static final String PAIRING = "{\"lan\":\"localhost:8080\",\"onion\":\"abcdefghij.onion\","
        + "\"token\":\"s3cret\",\"key\":\"CLIENTKEY\",\"name\":\"Shed\"}";

    /**
     * setup runs create, start and resume, so visible is true and show has already run.
     */
    ActivityController<MainActivity> start() { return Robolectric.buildActivity(MainActivity.class).setup(); }

    /**
     * Collects matching views depth first, each parent before its children, into out.
     */
    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        return out;
    }

    /**
     * Buttons and Switches are TextViews too, so this finds them by their label; the first match
     * wins.
     */
    static View labelled(Activity a, String text) {
        for (TextView t : views(a.getWindow().getDecorView(), TextView.class, new ArrayList<>()))
            if (text.equals(t.getText().toString())) return t;
        throw new AssertionError("no view labelled " + text);
    }

    /**
     * Expects the master switch plus one per type, the urgent channel, and visible cleared after
     * pause.
     */
    @Test public void startShowsPairingSettingsAndStatus() {
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        assertEquals("Inverter Monitor", a.getString(R.string.app_name));
        assertTrue(MainActivity.visible);
        assertEquals("Not paired: scan the code that your PC shows", a.pairing.getText().toString());
        assertTrue(a.status.getText().toString().contains("Tor: off 0%"));
        assertEquals(1 + Alerts.TYPES.length, views(a.getWindow().getDecorView(), Switch.class, new ArrayList<>()).size());
        labelled(a, "Check now");
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(Alerts.CH_URGENT));
        c.pause();
        assertFalse(MainActivity.visible);
    }

    /** The QR code from the PC, seen by ScanActivity's camera preview, pairs the phone. */
    @Test public void scanningThePcsCodePairsAndSchedulesAlerts() throws Exception {
        MainActivity a = start().get();
        labelled(a, "Pair with PC").performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        ScanActivity s = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        // surfaceCreated is called directly so that ScanActivity opens its camera.
        SurfaceView sv = views(s.getWindow().getDecorView(), SurfaceView.class, new ArrayList<>()).get(0);
        s.surfaceCreated(sv.getHolder());
        Camera.Size size = s.cam.getParameters().getPreviewSize();
        // The QR matrix has the size of the preview, and the frame is width × height luma bytes
        // plus half as many again, e.g. 640 × 480 gives 460800 bytes. Only the luma part is drawn:
        // 0 for dark modules and 255 for light ones.
        BitMatrix qr = new QRCodeWriter().encode(PAIRING, BarcodeFormat.QR_CODE, size.width, size.height);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
        // Delivering the frame makes ScanActivity read the code and finish.
        shadowOf(s.cam).invokePreviewCallback(frame);
        assertTrue(s.isFinishing());

        // Hands the scan result to MainActivity as the system would.
        shadowOf(a).receiveResult(scan, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("s3cret", Alerts.sp(a).getString("token", null));
        assertEquals("CLIENTKEY", Alerts.sp(a).getString("key", null));
        assertEquals("Paired with Shed (localhost:8080)", a.pairing.getText().toString());
        JobScheduler js = a.getSystemService(JobScheduler.class);
        assertEquals(1, js.getAllPendingJobs().size());

        // The master switch starts on, so this click turns it off and the job is cancelled.
        labelled(a, "Alerts").performClick();                  // alerts off
        assertTrue(js.getAllPendingJobs().isEmpty());
    }

    @Test public void aTextThatIsNoPairingIsRefused() {
        MainActivity a = start().get();
        // This text has a lan but no token, so it is refused with a toast and nothing is stored.
        a.onActivityResult(MainActivity.SCAN, Activity.RESULT_OK, new Intent().putExtra("", "{\"lan\":\"x:1\"}"));
        assertEquals("That is not a pairing code from your PC", ShadowToast.getTextOfLatestToast());
        assertFalse(Alerts.sp(a).contains("lan"));
    }

    /**
     * Shadow under which Camera.open returns null.
     */
    @Implements(Camera.class)
    public static class NoCamera {
        @Implementation protected static Camera open() { return null; }
    }

    @Config(shadows = NoCamera.class)
    @Test public void scanClosesWhenNoCameraOpens() {
        ScanActivity s = Robolectric.buildActivity(ScanActivity.class).setup().get();
        s.surfaceCreated(views(s.getWindow().getDecorView(), SurfaceView.class, new ArrayList<>()).get(0).getHolder());
        assertTrue(s.isFinishing());
    }

    @Test public void checkNowShowsItsOutcome() throws Exception {
        MainActivity a = start().get();
        // A LAN address that refuses connections and no onion, so the check fails with "not at
        // home" and the status shows that message above the Tor line.
        Alerts.sp(a).edit().putString("lan", AlertsTest.closedPort()).putString("token", "s3cret").apply();
        labelled(a, "Check now").performClick();
        AlertsTest.waitFor(() -> a.status.getText().toString().startsWith("Check failed"));
        assertEquals("Check failed: not at home\nTor: off 0%", a.status.getText().toString());
    }
}
