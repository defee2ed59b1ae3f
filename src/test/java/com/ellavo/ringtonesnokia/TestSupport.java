package com.ellavo.ringtonesnokia;

/** Shared set-up of the tests and the start: registers the stand-ins for the host's parts. */
final class TestSupport {
	private TestSupport() {
	}

	static void installHostStandIns() {
	}
}
