package com.torlelin.audio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one player and one recorder per audio line of this machine.
 */
public class AudioManager {

	private static final AudioManager instance = new AudioManager();

	private final Map<String, AudioOutput> outputs = new ConcurrentHashMap<>();
	private final Map<String, AudioInput> inputs = new ConcurrentHashMap<>();

	public static AudioManager getInstance() {
		return instance;
	}

	public AudioOutput getOutput(String lineName) {
		return outputs.computeIfAbsent(lineName, AudioOutput::new);
	}

	public AudioInput getInput(String lineName) {
		return inputs.computeIfAbsent(lineName, AudioInput::new);
	}

	public boolean isPlaying(String lineName) {
		AudioOutput output = outputs.get(lineName);
		return output != null && output.isPlaying();
	}

	public boolean isRecording(String lineName) {
		AudioInput input = inputs.get(lineName);
		return input != null && input.isRecording();
	}

	public void stopPlay(String lineName) {
		AudioOutput output = outputs.get(lineName);
		if (output != null) {
			output.setStop();
		}
	}

	public void stopRecording(String lineName) {
		AudioInput input = inputs.get(lineName);
		if (input != null) {
			input.setStop();
		}
	}
}
