package quavonix.country.radio.ws;

import android.os.Handler;
import android.os.Looper;

/** Runs its tick on the main thread every 500 ms, from start() until stop(). */
public class BlinkTimer {
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starting a running timer does nothing, so repeated calls keep the rhythm. */
	public void start() {
		if (!running) {
			running = true;
			handler.post(loop);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
