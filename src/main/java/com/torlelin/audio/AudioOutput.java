package com.torlelin.audio;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

import org.apache.log4j.Logger;

/**
 * Plays audio files into one audio line of this machine (the line wired to a device's audio
 * input), one file at a time, in the background.
 */
public class AudioOutput {

	private static final Logger _log = Logger.getLogger(AudioOutput.class);

	private final String lineName;
	private volatile boolean stop = false;
	private Thread player;

	AudioOutput(String lineName) {
		this.lineName = lineName;
	}

	public synchronized boolean isPlaying() {
		return player != null && player.isAlive();
	}

	/**
	 * Starts playing the file; an unreadable file or a missing line throws at once.
	 */
	public synchronized void play(File file) {
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(file);
			Mixer.Info mixer = AudioLines.find(lineName);
			if (mixer == null) {
				in.close();
				throw new IllegalStateException("No audio line named " + lineName);
			}
			SourceDataLine line = (SourceDataLine) AudioSystem.getMixer(mixer).getLine(new DataLine.Info(SourceDataLine.class, in.getFormat()));
			line.open(in.getFormat());
			stop = false;
			player = new Thread(() -> playInto(in, line), "Audio play " + lineName);
			player.setDaemon(true);
			player.start();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot play " + file + " on audio line " + lineName, e);
		}
	}

	private void playInto(AudioInputStream in, SourceDataLine line) {
		byte[] buffer = new byte[8192];
		try {
			line.start();
			int read;
			while (!stop && (read = in.read(buffer)) > 0) {
				line.write(buffer, 0, read);
			}
			if (!stop) {
				line.drain();
			}
		} catch (Exception e) {
			_log.warn("Audio play on line " + lineName + " failed", e);
		} finally {
			line.stop();
			line.close();
			try {
				in.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Stops the playing file and waits for its end.
	 */
	public void setStop() {
		Thread current;
		synchronized (this) {
			stop = true;
			current = player;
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
