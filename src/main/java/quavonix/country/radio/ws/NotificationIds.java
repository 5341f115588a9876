package quavonix.country.radio.ws;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh ids for notifications and PendingIntent request codes. The count starts from the clock,
 * so a new process does not get back a PendingIntent that an earlier one left with the same code.
 */
public final class NotificationIds {
	private static final AtomicInteger last = new AtomicInteger((int)System.currentTimeMillis());

	private NotificationIds() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
