/*
 * Hands out increasing request codes from one shared atomic counter; the first call returns 1001.
 */
package com.SelnoRen.RingtoneChirpBird;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents; each call gives a code not handed out before in this process.
 */
public class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger(1000);

	public static int next() {
		return lastId.incrementAndGet();
	}
}
