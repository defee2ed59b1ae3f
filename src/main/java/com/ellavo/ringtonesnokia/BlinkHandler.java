package com.ellavo.ringtonesnokia;

/** Holds the task that flips the current-time view for one half of a blink cycle. */
final class BlinkHandler {
	private final Runnable task;

	BlinkHandler(Runnable task) {
		this.task = task;
	}
}
