/*
 * Watches the 12 V battery around head-unit wakes. Each wake, at boot or after a detected deep
 * sleep, starts a thread that takes readings at 5 s and 90 s, and the first reading decides the
 * shared low flag. A once-a-minute UI tick detects sleeps and starts a gear check, which warns
 * once per trip when the car returns to P after at least five minutes in gear while low is set.
 * Every reading is logged and added to a rolling history in preferences.
 */
package com.almedex.assistant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the 12 V battery state after each wake and warns when it looks low.
 */
class Battery12 {
	final AssistantService service;
	/**
	 * Stays -1 until a positive gear is seen; gear 0 never overwrites it.
	 */
	int lastGear = -1;
	long driveSince;
	long sleptBase, lastTick;
	boolean low, warnedThisTrip;

	static final String LEVEL = "2140500e", UNDERVOLT = "21404a14";

	Battery12(AssistantService service) { this.service = service; }

	void start() {
		if (!AudioCapture.isByd()) return;
		// elapsedRealtime minus uptimeMillis grows only while the device is in deep sleep.
		sleptBase = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
		onWake("boot");
		service.ui.postDelayed(tick, 60_000);
	}

	final Runnable tick = new Runnable() { @Override public void run() {
		try {
			// Delta vs uptime > 20 min means the head unit was in deep sleep
			long base = SystemClock.elapsedRealtime()
					- SystemClock.uptimeMillis();
			// Example: the baseline rose from 10 to 35 min, so 25 min asleep exceeds 20 and
			// triggers onWake; shorter sleeps only move the baseline.
			if (base - sleptBase > 20 * 60_000)
				onWake("wake after " + (base - sleptBase) / 60_000 + " min asleep");
			sleptBase = base;
			new Thread(Battery12.this::gearCheck, "v12-gear").start();
		} catch (Exception e) { Diag.w("12v tick: " + e); }
		// Outside the try, so the tick keeps rescheduling after an exception.
		service.ui.postDelayed(this, 60_000);
	}};

	void gearCheck() {
		int gear = service.gear();
		long now = SystemClock.elapsedRealtime();
		// Gears above 1 count as driving; 1 is P, as the log message shows.
		if (gear > 1 && driveSince == 0) driveSince = now; // began 'drive stint'
		if (gear == 1 && lastGear > 1) {
			long mins = driveSince == 0 ? 0 : (now - driveSince) / 60_000;
			Diag.w("12v: shifted to P after " + mins
					+ " min, wake reading low=" + low);
			if (low && mins >= 5 && !warnedThisTrip) {
				warnedThisTrip = true;
				service.ui.post(() -> service.speakNotice(
						"ก่อนดับรถ: ตอนเปิดรถรอบนี้ แบตเตอรี่ 12 โวลต์ต่ำกว่าปกติ "
						+ "ถ้าจะจอดนาน ควรให้ศูนย์ตรวจแบต 12 โวลต์"));
			}
			driveSince = 0;
		}
		// A gear-0 reading keeps the last driving gear, so a later P still counts as a shift from
		// drive.
		if (gear > 0) lastGear = gear;
	}

	void onWake(String why) {
		// A wake starts a new trip: the warning may fire again and the drive stint restarts.
		warnedThisTrip = false;
		driveSince = 0;
		new Thread(() -> {
			try {
				Thread.sleep(5_000);
				String first = read("wake+5s", why);
				Thread.sleep(85_000); // settle
				// The 90 s reading is only logged and stored; it does not change low.
				read("wake+90s", why);
				if (low) service.ui.post(() -> service.speakNotice(
						"แบตเตอรี่ 12 โวลต์ต่ำกว่าปกติ ควรให้ศูนย์ตรวจ "
						+ "ก่อนรถจะสตาร์ทไม่ติด"));
				Diag.w("12v: wake summary " + first + " low=" + low);
			} catch (Exception e) { Diag.w("12v: " + e); }
		}, "v12").start();
	}

	/**
	 * Logs one reading and stores it in the history.
	 *
	 * <ul>
	 *   <li>The {@code wake+5s} reading sets {@code low}: {@code flag = 0}
	 *       or a voltage in {@code (5, 11]}</li>
	 * </ul>
	 */
	String read(String phase, String why) {
		int flag = -1;
		try { flag = Integer.parseInt(CarAdapter.read(service, "body:305:i").trim()); }
		catch (Exception ignored) {}
		double v = -1, level = -1, under = -1;
		// Car service values are read only while the adb port is open; otherwise they stay -1.
		if (AdbGate.portOpen()) {
			Map<String, Double> raw = CarSvc.read(service, false);
			v = CarSvc.get(raw, CarSvc.V12, -1);
			level = CarSvc.get(raw, LEVEL, -1);
			under = CarSvc.get(raw, UNDERVOLT, -1);
		}
		String line = String.format(Locale.US,
				"%s flag=%d v=%.1f level=%.0f under=%.0f",
				phase, flag, v, level, under);
		Diag.w("12v: " + line + " (" + why + ")");
		// Example: flag 0 or v = 10.8 sets low; v = 12.4 or an unread -1 clears it.
		if (phase.equals("wake+5s"))
			low = flag == 0 || (v > 5 && v <= 11.0);
		// keep the newest 20 readings as history
		SharedPreferences sp = service.getSharedPreferences("cfg", Context.MODE_PRIVATE);
		String ts = new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date());
		String old = sp.getString("v12_hist", "");
		StringBuilder keep = new StringBuilder();
		// Newest first: 20 stored lines plus a new one give 21, and the oldest is dropped.
		String joined = ts + " " + line + (old.isEmpty() ? "" : "\n" + old);
		String[] ls = joined.split("\n");
		for (int i = 0; i < Math.min(20, ls.length); i++) keep.append(i == 0 ? "" : "\n").append(ls[i]);
		sp.edit().putString("v12_hist", keep.toString()).apply();
		return line;
	}
}
