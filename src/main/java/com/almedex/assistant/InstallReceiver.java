/*
 * Handles status broadcasts from Android's package installer during a self-update. When the user
 * must confirm, it warns through the running AssistantService and a toast, then launches the
 * system confirmation screen. Any other non-success status turns off the upd_announce flag in the
 * shared "cfg" preferences.
 */
package com.almedex.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** Receives the package installer's status for self-updates. */
public class InstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        // Without a status extra, -999 falls through to the failure branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Diag.w("update (android installer): status " + status + (msg == null ? "" : " " + msg));
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                AssistantService svc = AssistantService.self;
                // AssistantService.self may be null when the service isn't running, in which case
                // only the toast appears; the speech is posted to the service's ui handler.
                if (svc != null) svc.ui.post(() -> svc.speakNotice(
                        "มีหน้าต่างติดตั้งอัปเดตจาร์วิสค่ะ ถ้าขึ้นว่ายืนยันนักพัฒนาแอปไม่ได้ ให้กดข้อความ "
                        + "ติดตั้งต่อไป ที่อยู่เหนือปุ่มปิดนะคะ"));
                Toast.makeText(c, "ถ้าขึ้น “ยืนยันนักพัฒนาแอปไม่ได้” ให้กด “ติดตั้งต่อไป” (ข้อความเล็กเหนือปุ่มปิด)",
                        Toast.LENGTH_LONG).show();
                // NEW_TASK is required because a receiver's context is not an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try { c.startActivity(confirm); }
                catch (Exception e) { Diag.w("update: cannot show the install screen: " + e); }
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // a failed install stops the update announcement
            c.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit()
                    .putBoolean("upd_announce", false).apply();
        }
    }
}
