/*
 * The launcher and settings screen, built in code: AI keys (Gemini, Groq, iApp) typed or paired
 * from a phone, the switches and choices the rest of the app reads from the "cfg" preferences,
 * permissions and the ADB auto-setup, steering key learning, the problem report, the update check,
 * and start/stop of the assistant. Network and ADB work runs on the bg pool; results are posted
 * back to the main thread. Texts are Thai or English by pref lang.
 */
package com.almedex.assistant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
    /** Colours of the dark screens (DashboardActivity uses them too). */
    static final int C_TEXT = 0xFFE8F0F8, C_MUTED = 0xFF8FA3B8, C_OK = 0xFF2ECC71, C_WARN = 0xFFF5A623,
            C_DANGER = 0xFFE74C3C, C_ACCENT = 0xFF22D3EE, C_STROKE = 0xFF2A3A4C;

    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService bg = Executors.newCachedThreadPool();
    SharedPreferences sp;
    boolean en;
    LinearLayout box;
    KeyPairing pairing;

    EditText gemKey, groqKey, iappKey, reason;
    Button gemCheck, groqSave, iappCheck, pairBtn, setupBtn, overlayBtn, learnBtn, sendBtn, updBtn;
    TextView running, keyStatus, pairStatus, missing, setupLog, trigger, reportStatus, updStatus;
    CheckBox consent;
    /** The switches by pref key, so they show a pref changed behind them. */
    final Map<String, Switch> toggles = new HashMap<>();

    String L(String th, String en) { return this.en ? en : th; }

    /** trigger_name arrives from the key listener while learning; consent turns switches off */
    final SharedPreferences.OnSharedPreferenceChangeListener prefListener = (p, k) -> {
        if ("trigger_name".equals(k) || toggles.containsKey(k)) refresh();
    };

    /** Waits for the running update check to end, then shows how it ended. */
    final Runnable updWait = new Runnable() { @Override public void run() {
        AssistantService s = AssistantService.self;
        if (s != null && s.updater != null && s.updater.busy) ui.postDelayed(this, 1000); else refresh();
    }};

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Diag.init(this);
        sp = getSharedPreferences("cfg", MODE_PRIVATE);
        en = "en".equals(sp.getString("lang", "th"));
        setTitle(L("จาร์วิส · ตั้งค่า", "Jarvis · Settings"));
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        box.setPadding(pad, pad / 2, pad, pad * 2);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(0xFF0B121A);
        sv.addView(box);
        setContentView(sv);

        // ── assistant ──
        head(L("ผู้ช่วย", "Assistant"));
        running = text("", C_MUTED);
        row(button(L("เริ่ม", "Start"), v -> { AssistantService.start(this); ui.postDelayed(this::refresh, 500); }),
            button(L("หยุด", "Stop"), v -> { stopService(new Intent(this, AssistantService.class)); ui.postDelayed(this::refresh, 500); }),
            button(L("แดชบอร์ด", "Dashboard"), v -> startActivity(new Intent(this, DashboardActivity.class))));

        // ── AI keys ──
        head(L("คีย์ AI", "AI keys"));
        gemKey = field("Gemini API key", sp.getString("key", ""));
        gemCheck = button(L("ตรวจและบันทึก", "Check and save"), v -> {
            String k = gemKey.getText().toString().trim();
            show(keyStatus, L("กำลังตรวจคีย์…", "Checking the key…"), C_MUTED);
            bg.execute(() -> done(keyStatus, gemini(k)));
        });
        row(gemCheck);
        groqKey = field("Groq API key (gsk_…)", sp.getString(Groq.PREF, ""));
        groqSave = button(L("บันทึก", "Save"), v -> done(keyStatus, groq(groqKey.getText().toString().trim())));
        row(groqSave);
        iappKey = field("iApp API key", sp.getString(IApp.PREF, ""));
        choice(IApp.MODEL_PREF, "edge", new String[]{"edge", "pro"}, new String[]{"Edge", "Pro"}, null);
        iappCheck = button(L("ตรวจและบันทึก", "Check and save"), v -> {
            String k = iappKey.getText().toString().trim();
            show(keyStatus, L("กำลังตรวจคีย์…", "Checking the key…"), C_MUTED);
            bg.execute(() -> done(keyStatus, new IApp(this).setupKey(k)));
        });
        row(iappCheck, button(L("สมัคร iApp", "iApp sign-up"),
                v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(IApp.SIGNUP)))));
        keyStatus = text("", C_MUTED);
        pairBtn = button(L("รับคีย์จากมือถือ", "Pair a key from a phone"), v -> pair());
        row(pairBtn);
        pairStatus = text("", C_MUTED);

        // ── voice and behaviour ──
        head(L("เสียงและการทำงาน", "Voice and behaviour"));
        toggle(L("โหมดเสียงสด (Gemini Live)", "Live voice (Gemini Live)"), "live_voice", false);
        toggle(L("ปลุกด้วยคำว่า \"เฮ้ จาร์วิส\"", "Wake word \"hey Jarvis\""), "wake_word", true);
        toggle(L("เริ่มเองเมื่อเปิดรถ", "Start when the car starts"), "autostart", true);
        if (Cluster.supported())
            toggle(L("แสดงบนหน้าปัด", "Show on the instrument cluster"), "cluster", false);
        toggle(L("อัปเดตอัตโนมัติ", "Automatic updates"), "auto_update", true);
        toggle(L("เก็บไฟล์เสียงที่อัด", "Keep recordings"), "keep_rec", false);
        toggle(L("ถอดเสียงในเครื่อง", "On-device speech to text"), "local_stt", false);
        toggle(L("เสียงผู้ชาย", "Male voice"), "male", false);
        text(L("ภาษาเมนู", "Menu language"), C_MUTED);
        choice("lang", "th", new String[]{"th", "en"}, new String[]{"ไทย", "English"}, () -> ui.post(this::recreate));
        text(L("ภาษาที่พูด", "Voice language"), C_MUTED);
        choice("voice_lang", "th", new String[]{"th", "en"}, new String[]{"ไทย", "English"}, null);

        // ── permissions ──
        head(L("สิทธิ์", "Permissions"));
        missing = text("", C_MUTED);
        setupBtn = button(L("ตั้งค่าอัตโนมัติ", "Auto-setup"), v -> autoSetup());
        overlayBtn = button(L("อนุญาตวงแหวนลอย", "Allow the overlay"), v -> startActivity(
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))));
        row(setupBtn, overlayBtn);
        setupLog = text("", C_MUTED);

        // ── steering key ──
        head(L("ปุ่มพวงมาลัย", "Steering key"));
        trigger = text("", C_MUTED);
        learnBtn = button(L("เรียนรู้ปุ่ม", "Learn a key"), v -> {
            KeyListenerService.learnUntil = System.currentTimeMillis() + 10000;
            show(trigger, L("กดปุ่มบนพวงมาลัยที่ต้องการภายใน 10 วินาทีค่ะ", "Press the steering key within 10 seconds"), C_WARN);
            ui.postDelayed(this::refresh, 10500);
        });
        row(learnBtn);

        // ── problem report ──
        head(L("แจ้งปัญหา", "Report a problem"));
        text(L("รหัสรถ: ", "Car code: ") + Report.carCode(this), C_TEXT);
        consent = new CheckBox(this);
        consent.setText(L("ยอมรับข้อตกลง: ส่ง log และข้อมูลเครื่อง (ไม่รวมคีย์) เพื่อแก้ปัญหา",
                "I accept the terms: send the log and device details (no keys) to fix problems"));
        consent.setTextColor(C_TEXT);
        consent.setChecked(Report.consented(this));
        consent.setOnCheckedChangeListener((v, on) -> Report.setConsent(this, on));
        box.addView(consent);
        // Both need the consent above; withdrawing it turns them off (Report.setConsent).
        toggle(L("ส่งรายงานสุขภาพระบบอัตโนมัติ", "Send health reports automatically"), "health_auto", false);
        toggle(L("ส่งรายงานเมื่อเกิดข้อผิดพลาด", "Send a report when an error occurs"), "err_shots", false);
        reason = field(L("เกิดอะไรขึ้นคะ", "What went wrong?"), "");
        sendBtn = button(L("ส่งรายงาน", "Send report"), v -> sendReport());
        row(sendBtn);
        reportStatus = text("", C_MUTED);

        // ── updates ──
        head(L("อัปเดต", "Updates"));
        updStatus = text("", C_MUTED);
        updBtn = button(L("ตรวจเดี๋ยวนี้", "Check now"), v -> {
            AssistantService s = AssistantService.self;
            if (s == null || s.updater == null) {
                show(updStatus, L("เริ่มผู้ช่วยก่อนนะคะ", "Start the assistant first"), C_WARN);
                return;
            }
            s.updater.check(true);
            show(updStatus, L("กำลังตรวจอัปเดตค่ะ…", "Checking for updates…"), C_MUTED);
            ui.postDelayed(updWait, 1000);
        });
        row(updBtn);
    }

    @Override protected void onResume() {
        super.onResume();
        sp.registerOnSharedPreferenceChangeListener(prefListener);
        refresh();
    }

    @Override protected void onPause() {
        super.onPause();
        sp.unregisterOnSharedPreferenceChangeListener(prefListener);
        if (pairing != null) { pairing.cancel(); pairing = null; pairBtn.setText(L("รับคีย์จากมือถือ", "Pair a key from a phone")); }
    }

    @Override protected void onDestroy() { super.onDestroy(); ui.removeCallbacksAndMessages(null); bg.shutdown(); }

    /** Re-reads what may have changed behind the screen. */
    void refresh() {
        running.setText(AssistantService.self != null ? L("จาร์วิสทำงานอยู่ค่ะ", "Jarvis is running")
                : L("จาร์วิสยังไม่ทำงาน", "Jarvis is stopped"));
        List<String> m = SelfSetup.missing(this);
        missing.setText(m.isEmpty() ? L("สิทธิ์ครบแล้วค่ะ", "All permissions granted")
                : L("ยังขาด: ", "Missing: ") + String.join(", ", m));
        missing.setTextColor(m.isEmpty() ? C_OK : C_WARN);
        overlayBtn.setVisibility(Settings.canDrawOverlays(this) ? View.GONE : View.VISIBLE);
        if (KeyListenerService.learnUntil <= System.currentTimeMillis())
            show(trigger, L("ปุ่มที่ใช้: ", "Trigger key: ") + sp.getString("trigger_name", "—"), C_TEXT);
        for (Map.Entry<String, Switch> t : toggles.entrySet())
            t.getValue().setChecked(sp.getBoolean(t.getKey(), t.getValue().isChecked()));
        AssistantService s = AssistantService.self;
        Updater u = s == null ? null : s.updater;
        JSONObject r = u == null ? null : u.ready;
        if (r != null) show(updStatus, L("พร้อมติดตั้งเวอร์ชัน ", "Ready to install version ") + r.optString("versionName"), C_OK);
        else if (u != null && u.outcome != null && !u.busy) show(updStatus, u.outcome, C_MUTED);
    }

    // ── keys ──

    /** Gemini's own check; null or the error text. Network: call off the main thread. */
    String gemini(String k) {
        if (k.isEmpty()) return L("ใส่คีย์ก่อนค่ะ", "Enter a key first");
        return new Gemini(this).setupKey(k);
    }

    String groq(String k) {
        sp.edit().putString(Groq.PREF, k).apply();
        return null;
    }

    /** A paired key goes where its form says: gsk_ is Groq, anything else Gemini. */
    void pair() {
        if (pairing != null && pairing.running()) {
            pairing.cancel(); pairing = null;
            pairBtn.setText(L("รับคีย์จากมือถือ", "Pair a key from a phone"));
            show(pairStatus, "", C_MUTED);
            return;
        }
        pairing = new KeyPairing();
        pairBtn.setText(L("ยกเลิก", "Cancel"));
        show(pairStatus, L("กำลังเปิดช่องรับคีย์…", "Opening a pairing slot…"), C_MUTED);
        pairing.start(new KeyPairing.Listener() {
            @Override public void onCode(String code) {
                show(pairStatus, L("เปิด " + KeyPairing.PAGE + " บนมือถือ แล้วใส่รหัส " + code + " ค่ะ",
                        "Open " + KeyPairing.PAGE + " on your phone and enter the code " + code), C_ACCENT);
            }
            @Override public void onKey(String key) {
                show(pairStatus, L("ได้รับคีย์แล้ว กำลังตรวจ…", "Key received, checking…"), C_MUTED);
                done(pairStatus, key.startsWith("gsk_") ? groq(key) : gemini(key));
                ui.post(() -> pairBtn.setText(L("รับคีย์จากมือถือ", "Pair a key from a phone")));
            }
            @Override public void onError(String msg) {
                show(pairStatus, "✗ " + msg, C_DANGER);
                ui.post(() -> pairBtn.setText(L("รับคีย์จากมือถือ", "Pair a key from a phone")));
            }
        });
    }

    // ── permissions ──

    void autoSetup() {
        setupBtn.setEnabled(false);
        setupLog.setText("");
        bg.execute(() -> {
            String end = SelfSetup.run(this, t -> ui.post(() -> setupLog.append(t + "\n")));
            ui.post(() -> { setupLog.append(end); setupBtn.setEnabled(true); refresh(); });
        });
    }

    // ── report ──

    void sendReport() {
        String why = reason.getText().toString().trim();
        show(reportStatus, L("กำลังส่ง…", "Sending…"), C_MUTED);
        bg.execute(() -> {
            try {
                String id = Report.send(this, why.isEmpty() ? "user report" : why);
                show(reportStatus, L("ส่งแล้วค่ะ รหัสรายงาน ", "Sent, report id ") + id, C_OK);
            } catch (IllegalStateException e) {
                show(reportStatus, L("ต้องยอมรับข้อตกลงก่อนจึงจะส่งได้ค่ะ", "Accept the terms first"), C_DANGER);
            } catch (Exception e) {
                show(reportStatus, "✗ " + e.getMessage(), C_DANGER);
            }
        });
    }

    // ── building blocks ──

    /** Sets a status line on the main thread. */
    void show(TextView t, String s, int colour) { ui.post(() -> { t.setText(s); t.setTextColor(colour); }); }

    /** A setup outcome: null is success, anything else the error text. */
    void done(TextView t, String err) {
        if (err == null) show(t, L("✓ บันทึกคีย์เรียบร้อยค่ะ", "✓ Key saved"), C_OK);
        else show(t, err, C_DANGER);
    }

    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    TextView text(String s, int colour) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextColor(colour); t.setTextSize(15);
        box.addView(t);
        return t;
    }

    void head(String s) {
        TextView t = text(s, C_ACCENT);
        t.setTextSize(18); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dp(18), 0, dp(4));
    }

    Button button(String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s); b.setAllCaps(false); b.setOnClickListener(l);
        return b;
    }

    void row(View... vs) {
        LinearLayout r = new LinearLayout(this);
        for (View v : vs) r.addView(v);
        box.addView(r);
    }

    EditText field(String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(hint); e.setText(value); e.setSingleLine(true);
        e.setTextColor(C_TEXT); e.setHintTextColor(C_MUTED);
        e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        box.addView(e);
        return e;
    }

    Switch toggle(String label, String key, boolean def) {
        Switch s = new Switch(this);
        s.setText(label); s.setTextColor(C_TEXT); s.setTextSize(15);
        s.setChecked(sp.getBoolean(key, def));
        s.setOnCheckedChangeListener((v, on) -> sp.edit().putBoolean(key, on).apply());
        box.addView(s);
        toggles.put(key, s);
        return s;
    }

    void choice(String key, String def, String[] vals, String[] labels, Runnable after) {
        RadioGroup g = new RadioGroup(this);
        g.setOrientation(LinearLayout.HORIZONTAL);
        box.addView(g);
        String cur = sp.getString(key, def);
        for (int i = 0; i < vals.length; i++) {
            RadioButton b = new RadioButton(this);
            b.setId(View.generateViewId());
            b.setText(labels[i]); b.setTextColor(C_TEXT);
            g.addView(b);
            b.setChecked(vals[i].equals(cur));
            String v = vals[i];
            b.setOnCheckedChangeListener((x, on) -> {
                if (!on) return;
                sp.edit().putString(key, v).apply();
                if (after != null) after.run();
            });
        }
    }
}
