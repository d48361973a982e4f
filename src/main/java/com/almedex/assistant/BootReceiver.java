/*
 * Handles boot broadcasts: if autostart is on (default true), overlays are allowed and Gemini
 * reports a key, it starts the assistant service and, unless this is the locked-boot broadcast,
 * launches MicKick when that reports it is needed.
 */
package com.almedex.assistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

/**
 * Starts the assistant service on boot when autostart is on, the overlay
 * permission is granted and a key is present.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context ctx, Intent intent) {
		boolean autostart = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE)
				.getBoolean("autostart", true);
		Log.w("AlmeDex", "boot " + intent.getAction() + " autostart=" + autostart);
		if (autostart && Settings.canDrawOverlays(ctx) && new Gemini(ctx).hasKey()) {
			try {
				// A start failure is only logged; the MicKick step still runs.
				AssistantService.start(ctx);
			} catch (Exception e) {Log.w("AlmeDex", "boot start failed: " + e);}

			if (MicKick.needed(ctx) && !Intent.ACTION_LOCKED_BOOT_COMPLETED
					.equals(intent.getAction()))
				MicKick.launch(ctx);
		}
	}
}
