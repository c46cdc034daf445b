package com.torlelin.audio;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.apache.log4j.Logger;

/**
 * Records one audio line of this machine (the line wired to a device's audio output) into a WAV
 * file, in the background, until stopped.
 */
public class AudioInput {

	private static final Logger _log = Logger.getLogger(AudioInput.class);

	/**
	 * 44.1 kHz, 16 bit, stereo, signed little-endian PCM.
	 */
	private static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 2, true, false);

	private final String lineName;
	private TargetDataLine line;
	private Thread recorder;

	AudioInput(String lineName) {
		this.lineName = lineName;
	}

	public synchronized boolean isRecording() {
		return recorder != null && recorder.isAlive();
	}

	/**
	 * Starts recording into the file; a missing line throws at once.
	 */
	public synchronized void record(File file) {
		Mixer.Info mixer = AudioLines.find(lineName);
		if (mixer == null) {
			throw new IllegalStateException("No audio line named " + lineName);
		}
		try {
			TargetDataLine target = (TargetDataLine) AudioSystem.getMixer(mixer).getLine(new DataLine.Info(TargetDataLine.class, FORMAT));
			target.open(FORMAT);
			target.start();
			line = target;
			recorder = new Thread(() -> {
				try {
					AudioSystem.write(new AudioInputStream(target), AudioFileFormat.Type.WAVE, file);
				} catch (Exception e) {
					_log.warn("Audio recording on line " + lineName + " failed", e);
				}
			}, "Audio record " + lineName);
			recorder.setDaemon(true);
			recorder.start();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot record audio line " + lineName + " into " + file, e);
		}
	}

	/**
	 * Stops the recording and waits until the file is written.
	 */
	public void setStop() {
		Thread current;
		synchronized (this) {
			if (line != null) {
				line.stop();
				line.close();
				line = null;
			}
			current = recorder;
		}
		if (current != null) {
			try {
				current.join(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
