/*
 * Builds the start screen entirely in code and keeps every setting in the SharedPreferences
 * returned by Alerts.sp. The pair button starts ScanActivity for a result, and pair checks the
 * JSON text that comes back before it stores it. The switches and the minutes field save their
 * value and then call Alerts.schedule, so the background job follows each change. Check now runs
 * Alerts.check on a worker thread. show then redraws the pairing line and the status line from the
 * preferences and from Tor.state and Tor.percent. onCreate must run first, because show writes
 * into the pairing and status views that it creates.
 */
package com.veltera.invertermonitor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

/** Start screen: pairing with the PC by its QR code, the alert settings,
 *  a check on demand and the status of the last check and of Tor. */
public class MainActivity extends Activity {

    /**
     * Set in onResume and cleared in onPause, so it is true only while this screen is in front;
     * AlertsTest shows that the job leaves Tor running only while it is true. It is volatile so
     * that a thread other than the UI thread sees the latest write.
     */
    static volatile boolean visible;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    static final int SCAN = 1;

    LinearLayout root;
    TextView pairing, status;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Referral is set up before the link is read; ReferralTest shows that a link carrying
        // s=1234 stores 1234 with the source "link", while s=123 stores nothing.
        Referral.init(this);
        if (getIntent().getData() != null) {
            String code = Referral.parse(getIntent().getData().toString());
            if (code != null) Referral.setCode(this, code, "link");
        }
        // Creates the channels before any alert can be posted; MainActivityTest expects CH_URGENT
        // to exist right after start.
        Alerts.channels(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS}, 0);

        final SharedPreferences p = Alerts.sp(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        // text appends to root in call order, so the pairing line sits above the pair button and
        // status ends up last; both stay empty until show runs from onResume.
        pairing = text("");
        Button pair = new Button(this);
        pair.setText("Pair with PC");
        pair.setOnClickListener(v -> startActivityForResult(new Intent(this, ScanActivity.class), SCAN));
        root.addView(pair);
        // Master switch; like every toggle it reads as on while its key has never been written.
        toggle("al_master", "Alerts");
        text("Minutes between checks (15 at least)");
        EditText every = new EditText(this);
        every.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Shows 15 when no interval has been saved yet.
        every.setText(String.valueOf(p.getInt("al_every", 15)));
        every.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Runs on each edit; text that is not a number, such as an empty field while the user
            // deletes digits, returns before anything is saved or scheduled, so the last good
            // value stays.
            public void afterTextChanged(Editable s) {
                try { p.edit().putInt("al_every", Integer.parseInt(s.toString())).apply(); }
                catch (NumberFormatException e) { return; }
                Alerts.schedule(MainActivity.this);
            }
        });
        root.addView(every);
        // One switch per Alerts.TYPES entry, keyed by its first element and labelled by its
        // second, giving 1 + TYPES.length switches in all.
        for (String[] t : Alerts.TYPES) toggle("" + t[0], t[1]);
        Button check = new Button(this);
        check.setText("Check now");
        check.setOnClickListener(v -> checkNow());
        root.addView(check);
        status = text("");
        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        setContentView(sv);
    }

    /**
     * Adds the new view to root, so it may only be called after onCreate has created root.
     */
    TextView text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        root.addView(t);
        return t;
    }

    /**
     * Each flip saves the key and reschedules at once, so switching Alerts off cancels the pending
     * job, as MainActivityTest checks.
     */
    void toggle(final String key, String label) {
        Switch s = new Switch(this);
        s.setText(label);
        s.setChecked(Alerts.sp(this).getBoolean(key, true));
        s.setOnCheckedChangeListener((v, on) -> {
            Alerts.sp(this).edit().putBoolean(key, on).apply();
            Alerts.schedule(this);
        });
        root.addView(s);
    }

    /**
     * The check runs off the UI thread with a 45 000 ms argument; any exception becomes its
     * message, and null means success, which show reads to choose its text.
     */
    void checkNow() {
        status.setText("Checking…");
        new Thread(() -> {
            String err = null;
            try { Alerts.check(this, 45_000L); }
            catch (Exception e) { err = e.getMessage(); }
            final String shown = err;
            runOnUiThread(() -> show(shown));
        }).start();
    }

    /**
     * Any error comes first, then "Not checked yet" while al_checked is 0, then the time of the
     * last check; e.g. a failed check reads "Check failed: not at home\nTor: off 0%".
     */
    void show(String err) {
        SharedPreferences p = Alerts.sp(this);
        pairing.setText(p.contains("token")
            ? "Paired with " + p.getString("name", "Your system") + " (" + p.getString("lan", "") + ")"
            : "Not paired: scan the code that your PC shows");
        long t = p.getLong("al_checked", 0);
        status.setText((err != null ? "Check failed: " + err
                : t == 0 ? "Not checked yet" : "Last check: " + DateFormat.getDateTimeInstance().format(new Date(t)))
            + "\nTor: " + Tor.state + " " + Tor.percent + "%");
    }

    /** The pairing text from the PC's QR code: lan, onion, token, key and name. */
    void pair(String text) {
        // Refuses text without a token, since getString throws, with an empty token, or with
        // neither lan nor onion (&& binds before ||); {"lan":"x:1"} has no token, so it is refused
        // and nothing is stored.
        try {
            JSONObject j = new JSONObject(text);
            String token = j.getString("token");
            if (token.isEmpty() || j.optString("lan").isEmpty() && j.optString("onion").isEmpty())
                throw new Exception("no address");
            // All five keys go into one editor and one apply, so a refused code leaves the earlier
            // pairing untouched.
            Alerts.sp(this).edit().putString("lan", j.optString("lan")).putString("onion", j.optString("onion"))
                .putString("token", token).putString("key", j.optString("key"))
                .putString("name", j.optString("name", "Your system")).apply();
            Alerts.schedule(this);
        } catch (Exception e) {
            Toast.makeText(this, "That is not a pairing code from your PC", Toast.LENGTH_LONG).show();
        }
        // Runs after success or failure, so the pairing line always matches what is stored.
        show(null);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // The scan result carries the pairing text under the empty extra key; a cancelled scan or
        // any other request is ignored.
        if (req == SCAN && res == RESULT_OK && data != null) pair(data.getStringExtra(""));
    }

    @Override protected void onResume() {
        super.onResume();
        visible = true;
        show(null);
    }

    @Override protected void onPause() {
        super.onPause();
        visible = false;
    }
}
