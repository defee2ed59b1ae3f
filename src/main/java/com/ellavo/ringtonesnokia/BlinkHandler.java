package com.ellavo.ringtonesnokia;

/**
 * The blink timer of the current-time view. The screens build it with the task that flips the
 * view for one half of a blink cycle, and never start it.
 */
final class BlinkHandler {
	BlinkHandler(Runnable task) {
	}
}
