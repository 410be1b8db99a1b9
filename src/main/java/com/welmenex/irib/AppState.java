/*
 * Holds one shared instance, made on first InstanceHolder access, with an atomic counter and a
 * volatile flag.
 */
package com.welmenex.irib;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Common app state
 */
final class AppState {

	final AtomicInteger counter = new AtomicInteger(0);

	volatile boolean running = true;

	public static final class InstanceHolder {
		static final AppState instance = new AppState();
	}
}
