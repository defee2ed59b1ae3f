package com.ellavo.ringtonesnokia;

/** How the screens' sounds are played. */
public enum PlayerType {
	STREAM
}
