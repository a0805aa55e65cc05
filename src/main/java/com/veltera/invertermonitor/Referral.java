/*
 * Captures a four-digit referral code and reports purchases tied to it. Once per install, init
 * flushes queued reports and then binds the install referrer service, calling it over raw binder
 * to read the referrer string. parse reduces that string to a code, which setCode stores.
 * reportPurchase appends a row to a JSON queue in the private "ref" preferences, and flush posts
 * that queue on a worker thread, keeping rows worth retrying. Nothing is queued while no code is
 * stored.
 */
package com.veltera.invertermonitor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Install referral: capture a 4-digit referral code from the Play install
 *  referrer (queried locally over binder) or a ?s= style link, store it,
 *  and report purchases with an on-disk retry queue.  Silent no-op when no
 *  code is stored. */
final class Referral {
    static final String PRODUCT  = "qnd_solar_monitor";
    static final String ENDPOINT = "https://referrals.example/tribes/api/referral";
    private static final String DESC = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    private static final String SVC_PKG = "com.android.vending";
    private static final String SVC_CLS =
        "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    static final java.util.regex.Pattern CODE = java.util.regex.Pattern.compile("^[0-9]{4}$");
    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("ref", Context.MODE_PRIVATE);
    }

    static String code(Context c) { return p(c).getString("code", ""); }

    /**
     * Trims, then accepts only exactly four digits: " 0042 " stores 0042 and "123" is rejected. A
     * valid code overwrites any earlier one together with its source tag.
     */
    static boolean setCode(Context c, String raw, String src) {
        String code = raw == null ? "" : raw.trim();
        if (!CODE.matcher(code).matches()) return false;
        p(c).edit().putString("code", code).putString("src", src).apply();
        return true;
    }

    /** Extract a 4-digit code from a referrer blob / ?s=1234. */
    static String parse(String b) {
        if (b == null) return null;
        // Decoding first lets an encoded referrer such as s%3D1234 match; if decoding fails, the
        // raw string is kept.
        try { b = java.net.URLDecoder.decode(b, "UTF-8"); } catch (Exception ignored) {}
        // The code must be exactly four digits ending at & or at the end of the string:
        // "utm_source=x&utm_content=1234" gives 1234, while "s=12345" matches nothing.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(
            "(?:^|[&?])(?:s|r|ref|utm_content)=([0-9]{4})(?:&|$)").matcher(b);
        if (m.find()) return m.group(1);
        String t = b.trim();
        // Falls back to the whole string being a bare code, as with "1234".
        return CODE.matcher(t).matches() ? t : null;
    }

    /** Non-blocking: flush pending reports, then ask the Play referrer
     *  service (local IPC) for a code, unless one is stored or the check
     *  has already been done. */
    static void init(Context c) {
        final Context app = c.getApplicationContext();
        // Flushing first retries queued reports on every init, even after the referrer check is
        // done.
        flush(app);
        if (p(app).getBoolean("ir_checked", false) || !code(app).isEmpty()) return;
        final Intent in = new Intent();
        in.setComponent(new ComponentName(SVC_PKG, SVC_CLS));
        // The one-element array lets the connection unbind itself from inside its own callback.
        final ServiceConnection[] box = new ServiceConnection[1];
        box[0] = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName n, final IBinder svc) {
                // The binder call blocks, so it runs off the main thread on which
                // onServiceConnected is delivered.
                new Thread(() -> {
                    Parcel data = Parcel.obtain(), reply = Parcel.obtain();
                    try {
                        Bundle args = new Bundle();
                        args.putString("package_name", app.getPackageName());
                        // Request parcel layout: the interface token, then a 1 marking a non-null
                        // Bundle, then the Bundle holding package_name.
                        data.writeInterfaceToken(DESC);
                        data.writeInt(1);
                        args.writeToParcel(data, 0);
                        svc.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                        // readException rethrows a failure reported by the service; a non-zero int
                        // after it marks a Bundle in the reply.
                        reply.readException();
                        if (reply.readInt() != 0) {
                            String code = parse(Bundle.CREATOR.createFromParcel(reply)
                                .getString("install_referrer"));
                            if (code != null) setCode(app, code, "play");
                        }
                        // Only a completed call sets ir_checked; an exception skips this line, so
                        // the next init asks again.
                        p(app).edit().putBoolean("ir_checked", true).apply();
                    } catch (Throwable ignored) {
                    } finally {
                        data.recycle(); reply.recycle();
                        try { app.unbindService(box[0]); } catch (Throwable t) {}
                    }
                }).start();
            }
            @Override public void onServiceDisconnected(ComponentName n) {}
        };
        try {
            // A bind that returns false or throws marks the check done, so a device without the
            // service is not asked again.
            if (!app.bindService(in, box[0], Context.BIND_AUTO_CREATE))
                p(app).edit().putBoolean("ir_checked", true).apply();
        } catch (Throwable t) { p(app).edit().putBoolean("ir_checked", true).apply(); }
    }

    /** Queue a purchase report and flush — idempotent by order_id.
     *  Silent no-op when no referral code is stored. */
    static void reportPurchase(Context c, String orderId, long purchaseMs, String version) {
        final Context app = c.getApplicationContext();
        String code = code(app);
        if (code.isEmpty() || orderId == null || orderId.isEmpty()) return;
        try {
            JSONObject row = new JSONObject().put("", 1).put("code", code).put("platform", "android")
                .put("order_id", orderId).put("product", PRODUCT)
                .put("purchase_time_ms", purchaseMs).put("app_version", version);
            JSONArray q = new JSONArray(p(app).getString("queue", "[]"));
            // An order already in the queue returns here without flushing, so reporting the same
            // purchase twice queues only one row.
            for (int i = 0; i < q.length(); i++)
                if (orderId.equals(q.getJSONObject(i).optString("order_id"))) return;
            q.put(row);
            p(app).edit().putString("queue", q.toString()).apply();
        } catch (Exception ignored) { return; }
        flush(app);
    }

    /** POST every queued row; keep those that got no answer, 429 or a
     *  server error, plus rows queued meanwhile. */
    static synchronized void flush(Context c) {
        final String raw = p(c).getString("queue", "[]");
        // Only the exact empty-array string skips starting the worker thread.
        if ("[]".equals(raw)) return;
        new Thread(() -> {
            try {
                JSONArray q = new JSONArray(raw), keep = new JSONArray();
                for (int i = 0; i < q.length(); i++) {
                    JSONObject row = q.getJSONObject(i);
                    int status = post(row.toString());
                    // Status 0 (no connection), 429 and 5xx are kept for retry; any other answer,
                    // success or client error, drops the row.
                    if (status == 0 || status == 429 || status >= 500) keep.put(row);
                }
                // Merging under the class lock keeps rows queued while the posts ran. With a
                // snapshot of A and B, where A got 200 and B got 503, and C added meanwhile, the
                // stored queue becomes B then C.
                synchronized (Referral.class) {
                    JSONArray cur = new JSONArray(p(c).getString("queue", "[]"));
                    JSONArray merged = new JSONArray();
                    java.util.Set<String> sent = new java.util.HashSet<>();
                    for (int i = 0; i < q.length(); i++)
                        sent.add(q.getJSONObject(i).optString("order_id"));
                    for (int i = 0; i < keep.length(); i++) merged.put(keep.get(i));
                    for (int i = 0; i < cur.length(); i++)      // new rows queued during the flight
                        if (!sent.contains(cur.getJSONObject(i).optString("order_id")))
                            merged.put(cur.get(i));
                    p(c).edit().putString("queue", merged.toString()).apply();
                }
            } catch (Exception ignored) {}
        }).start();
    }

    /** Returns the HTTP status, or 0 on exception (network down). */
    static int post(String json) {
        HttpURLConnection h = null;
        try {
            // The referral.endpoint system property overrides the built-in URL.
            h = (HttpURLConnection) new URL(System.getProperty("referral.endpoint", ENDPOINT)).openConnection();
            h.setConnectTimeout(15000); h.setReadTimeout(15000);
            h.setDoOutput(true);
            h.setRequestMethod("POST");
            h.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = h.getOutputStream()) { os.write(json.getBytes("UTF-8")); }
            // getResponseCode sends the body and waits for the status; an exception anywhere along
            // the way makes the result 0.
            return h.getResponseCode();
        } catch (Exception e) { return 0; }
        finally { if (h != null) h.disconnect(); }
    }
}
