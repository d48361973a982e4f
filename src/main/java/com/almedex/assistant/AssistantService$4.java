/*
 * Mic capture listener bound to one Live session: it forwards raw PCM to that session and turns
 * level readings into a throttled listening meter posted to the UI thread.
 */
package com.almedex.assistant;

class AssistantService$4 implements AudioCapture.Listener {
	final AssistantService service;
	final /* synthetic */ Live val$live;
	long last;

	/// Mic audio is forwarded only while a live session exists.
	public boolean wantsPcm() {
		return val$live != null;
	}
	public void onPcm(byte[] pcm, int n) {
		val$live.audio(pcm, n);
	}
	public void onLevel(double dbfs) {
		// at most one UI update every 150 ms
		long now = System.currentTimeMillis();
		if (now - this.last < 150) return;
		this.last = now;
		// Example: -60 dBFS gives 0 bars; -30 gives 10 bars and level 0.667; -15 or louder fills
		// 20 bars and level 1.
		double tw = dbfs + 60;
		int filled = (int) Math.max(0, Math.min(20, tw / 3));
		StringBuilder bars = new StringBuilder(service.L("กำลังฟัง… ", "Listening… "));
		for (int i = 0; i < 20; i++) {bars.append(i < filled ? '▮' : '▯');}
		String line = bars.toString();
		float level = (float) Math.max(0, Math.min(1, tw / 45));
		service.ui.post(() -> {
			// State is rechecked when the post runs, so the meter stops once listening has ended.
			if (this.service.state == AssistantService.State.LISTENING) {
				this.service.panelStatus.setText(line);
				if (this.service.bubble != null) this.service.bubble.setLevel(level);
				if (this.service.edge != null) this.service.edge.setLevel(level);
			}
		});
	}
	AssistantService$4(AssistantService service, Live live) {
		this.service = service;
		this.val$live = live;
	}
}
