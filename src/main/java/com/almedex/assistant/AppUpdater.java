/*
 * Checks a remote manifest of car apps at most once a day. For the first listed package that is
 * installed, older than the manifest entry and signed by the pinned certificate, it downloads and
 * checks the APK, then holds it in ready and readyApk. While an update is ready, tick() stops
 * fetching and counts parked ticks instead; after three in a row, install() pushes the APK over an
 * adb connection. updater.busy is set before each worker thread starts and cleared in its finally,
 * and tick() skips while it is set, so a check and an install never run at once.
 */
package com.almedex.assistant;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps installed car apps up to date from a manifest, installing the
 * verified APK over adb once the car has been parked for a while.
 */
public class AppUpdater {
	final AssistantService service;
	final Updater updater;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day between manifest fetches.
	 */
	static final long EVERY_MS = 24 * 60 * 60 * 1000L;

	/**
	 * The verified update waiting to be installed, held until
	 * the car has been parked long enough.
	 */
	JSONObject ready;
	/**
	 * The APK file matching ready; the two are always set together, and the update counts as
	 * dropped once ready is null.
	 */
	File readyApk;
	/**
	 * parkedChecks counts consecutive qualifying ticks; failures counts failed installs of the
	 * currently ready package and returns to 0 after the third.
	 */
	int parkedChecks, failures;

	AppUpdater(AssistantService service, Updater updater) {
		this.service = service;
		this.updater = updater;
	}

	/**
	 * Installs a ready update when parked, otherwise checks the manifest
	 * at most once per {@link #EVERY_MS}.
	 */
	void tick() {
		if (!AudioCapture.isByd() || updater.busy
				|| !service.sp.getBoolean("auto_update", true)) return;
		// While an update waits, no fetch happens; the tick only feeds the parked counter.
		if (ready != null) { tryInstallWhenParked(); return; }
		// Example: stamped at T, the next check runs no earlier than T + 86,400,000; a stamp of 0
		// makes it due at once.
		if (System.currentTimeMillis() < service.sp.getLong("apps_checked_at", 0)
				+ EVERY_MS) return;
		// Set on the calling thread before the worker starts, so the next tick cannot launch a
		// second check.
		updater.busy = true;
		new Thread(() -> {
			try { check(); } finally { updater.busy = false; }
		}, "apps-check").start();
	}

	void check() {
		// Stamp the check first so a failing fetch waits for the next interval.
		service.sp.edit().putLong("apps_checked_at", System.currentTimeMillis()).apply();
		try {
			JSONObject manifest = new JSONObject(Updater.get(Updater.MANIFEST));
			JSONArray arr = manifest.optJSONArray("car_apps");
			if (arr == null) return;
			PackageManager pm = service.getPackageManager();
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.getJSONObject(i);
				String pkg = o.getString("package");
				PackageInfo cur;
				try {
					// GET_SIGNING_CERTIFICATES fills signingInfo, which the signer comparison
					// below needs.
					cur = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
				} catch (PackageManager.NameNotFoundException nf) {
					continue; // not installed, nothing to update
				}
				// Example: installed 41 against manifest 42 goes on; 42 or higher is skipped.
				if (cur.versionCode >= o.getInt("versionCode")) continue;
				if (!o.getString("signer").equalsIgnoreCase(certSha(cur.signingInfo.getApkContentsSigners()))) {
					Diag.w("apps: " + pkg + " installed from another source, not updating");
					continue;
				}
				File dir = new File(service.getCacheDir(), "apps");
				dir.mkdirs();
				File apk = new File(dir, pkg + ".apk");
				// A cached APK whose hash already matches is reused without downloading.
				if (!apk.exists() || !Updater.sha256(apk).equalsIgnoreCase(o.getString("sha256"))) {
					// Leave room beyond the download size before fetching it.
					if (dir.getUsableSpace() < o.optLong("size", 150_000_000) + 300_000_000L) {
						Diag.w("apps: no space for " + pkg);
						continue;
					}
					Diag.w("apps: downloading " + pkg + " " + o.optString("versionName"));
					Updater.download(o.getString("url"), apk);
				}
				// A mismatch deletes the file and throws, ending the whole loop until the next
				// interval.
				String h = Updater.sha256(apk);
				if (!h.equalsIgnoreCase(o.getString("sha256"))) {
					apk.delete();
					throw new Exception(pkg + " sha256 mismatch " + h);
				}
				// Package name, versionCode and signer read from the archive itself must all equal
				// the manifest entry.
				PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
				if (archiveInfo == null || archiveInfo.signingInfo == null
						|| !pkg.equals(archiveInfo.packageName)
						|| archiveInfo.versionCode != o.getInt("versionCode")
						|| !o.getString("signer").equalsIgnoreCase(certSha(archiveInfo.signingInfo.getApkContentsSigners()))) {
					apk.delete();
					throw new Exception(pkg + " apk does not match the pin");
				}
				Diag.w("apps: " + pkg + " " + cur.versionName + " -> "
						+ o.optString("versionName") + " ready");
				// reset the failure count when a different package becomes ready
				if (ready == null || !ready.getString("package").equals(pkg)) failures = 0;
				readyApk = apk;
				ready = o;
				// Only the first package that passes every check is readied per run.
				return; // one app at a time
			}
		} catch (Exception e) {
			Diag.w("apps check failed: " + e);
		}
	}

	/**
	 * Installs after three consecutive checks that found the assistant
	 * idle and the car parked.
	 */
	void tryInstallWhenParked() {
		boolean parked = service.state == AssistantService.State.IDLE && service.parked();
		// Any tick that is not idle and parked resets the count, so three consecutive ones are
		// required.
		parkedChecks = parked ? parkedChecks + 1 : 0;
		if (parkedChecks < 3 ) return;

		// Reset so a retry after a failed install again waits for three parked ticks.
		parkedChecks = 0;
		updater.busy = true;
		new Thread(() -> {
			try { install(); }
			finally { updater.busy = false; }
		}, "apps-install").start();
	}

	void install() {
		// Locals keep this install working on one consistent pair even if the fields are cleared.
		final JSONObject o = ready;
		final File apk = readyApk;
		if (o == null || apk == null) return;
		String name = o.optString("title", o.optString("package"));
		boolean gateOpened = false;
		try {
			// gateOpened records whether this call opened the gate, so finally closes only what it
			// opened.
			if (!AdbGate.portOpen()) {
				try {
					gateOpened = AdbGate.open(service);
				} catch (Exception e) {
					// Rewrapped as ConnectException so it lands in the no-adb handler, which drops
					// the update without counting a failure.
					throw new ConnectException("adbgate: " + e.getMessage());
				}
			}
			try (AdbClient c = new AdbClient(service, AdbGate.HOST, AdbGate.PORT, false)) {
				service.ui.post(() -> service.speakNotice("กำลังอัปเดต " + name + " ค่ะ"));
				Diag.w("apps: installing " + o.getString("package")
						+ " " + o.optString("versionName"));
				String result = c.install(apk);
				Diag.w("apps install result: " + result.trim());
				// Output without "Success" throws into the general handler, which counts a
				// failure.
				if (!result.contains("Success")) throw new Exception(result.trim());
				// exempt the updated package from doze
				if (SelfSetup.MICROG.equals(o.getString("package")))
					c.shell("dumpsys deviceidle whitelist +" + SelfSetup.MICROG);
			}
			apk.delete();
			ready = null;
			// check again on the next tick
			service.sp.edit().putLong("apps_checked_at", 0).apply();
			service.ui.post(() -> service.speakNotice("อัปเดต " + name + " เป็นเวอร์ชัน " + o.optString("versionName") + " เรียบร้อยค่ะ"));
		} catch (AdbClient.NotAuthorized | ConnectException | SocketTimeoutException e) {
			Diag.w("apps: no adb for the install: " + e);
			// The APK stays in the cache; a later check reuses it if its hash still matches.
			ready = null;
		} catch (Exception e) {
			Diag.w("apps install failed: " + e);
			// Example: the third failure in a row drops the update, resets the count and deletes
			// the file.
			if (++failures >= 3) { ready = null; failures = 0; apk.delete(); }
		} finally {
			if (gateOpened) AdbGate.close(service);
		}
	}

	/**
	 * Hex SHA-256 of the single signing certificate, or an empty string
	 * when there is not exactly one signer.
	 */
	static String certSha(Signature[] sigs) throws Exception {
		// The digest is hex with two lowercase digits per byte, 64 characters in all.
		if (sigs == null || sigs.length != 1) return "";
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray()))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
