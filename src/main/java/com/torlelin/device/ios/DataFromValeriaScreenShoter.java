package com.torlelin.device.ios;

/**
 * The JSON meta-data of the sliced screen image stream, as the connection reports it: the port
 * of the stream, its image quality and the screen size.
 */
class DataFromValeriaScreenShoter {
	int port;
	int quality;
	int width;
	int height;

	@Override
	public String toString() {
		return "port=" + port + ", quality=" + quality + ", size=" + width + "x" + height;
	}
}
