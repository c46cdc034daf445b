package com.torlelin.cloudagent.device.ws;

import com.torlelin.cloudagent.configuration.ScreenProviderSource;

/**
 * One screen frame of a device: the encoded image (body) and how it was taken (config).
 */
public class ScreenDataDTO {

	/**
	 * The frame's size, orientation and rate (the factor the image was scaled down by), its number
	 * in the stream, what produced it and the device's serial number.
	 */
	public static class Config {
		private final int width;
		private final int height;
		private final int orientation;
		private final int rate;
		private final int position;
		private final ScreenProviderSource source;
		private final String serialNumber;

		Config(int width, int height, int orientation, int rate, int position, ScreenProviderSource source, String serialNumber) {
			this.width = width;
			this.height = height;
			this.orientation = orientation;
			this.rate = rate;
			this.position = position;
			this.source = source;
			this.serialNumber = serialNumber;
		}

		public int getRate() {
			return rate;
		}
	}

	private final byte[] body;
	private final Config config;

	public ScreenDataDTO(byte[] body, int width, int height, int orientation, int rate, int position,
			ScreenProviderSource source, String serialNumber) {
		this.body = body;
		this.config = new Config(width, height, orientation, rate, position, source, serialNumber);
	}

	public byte[] getBody() {
		return body;
	}

	public Config getConfig() {
		return config;
	}
}
