package com.torlelin.audio;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

/**
 * Finds the mixer of this machine that an audio line name (a device's in or out line) names.
 */
final class AudioLines {

	private AudioLines() {
	}

	/**
	 * The first mixer whose name equals the line name, else the first whose name contains it, else
	 * null.
	 */
	static Mixer.Info find(String lineName) {
		Mixer.Info[] mixers = AudioSystem.getMixerInfo();
		for (Mixer.Info info : mixers) {
			if (info.getName().equals(lineName)) {
				return info;
			}
		}
		for (Mixer.Info info : mixers) {
			if (info.getName().contains(lineName)) {
				return info;
			}
		}
		return null;
	}
}
