/*
 * Playback modes for the audio service; streaming is the only one.
 */
package com.SelnoRen.RingtoneChirpBird;

/**
 * How the audio service plays tracks: STREAM plays each track from its source as it arrives.
 */
public enum PlayerType {
	STREAM
}
