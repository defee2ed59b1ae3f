package com.ellavo.ringtonesnokia;

/** The audio service of the soundboard screens; they bind it with soundboard.action.START. */
public class SoundboardService extends AudioService {
	private static final String ACTION = "com.ellavo.ringtonesnokia.soundboard.action.";

	@Override
	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	@Override
	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	@Override
	public String getStopAction() {
		return ACTION + "STOP";
	}

	@Override
	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	@Override
	public String getNextAction() {
		return ACTION + "NEXT";
	}
}
