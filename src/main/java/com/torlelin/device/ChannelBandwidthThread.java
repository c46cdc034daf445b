/*
 * Measures latency and throughput over one agent channel. It times a version call, sends four test
 * packets and stores a summary string in result. Only channel 0 reports progress, as steps 0 to 4.
 * A cancel leaves result null.
 */
package com.torlelin.device;

import com.torlelin.image.agent.cloud.AgentConnection;
import com.torlelin.utils.Callback;

import java.util.concurrent.TimeUnit;

final class ChannelBandwidthThread extends Thread {
	String result = null;

	private int channelIndex = -1;
	private AgentConnection sender;
	private Callback monitor;

	public ChannelBandwidthThread( AgentConnection s, int index, Callback callback) {
		sender = s;
		channelIndex = index;
		monitor = callback;
	}

	@Override
	public final void run() {
		int packetSize = 2500000;

		// send a ping and measure time
		long start = System.nanoTime();
		sender.service.getVersion();
		long end = System.nanoTime();
		// Latency is taken as half the round trip of the version call.
		long latency = (end - start) / 2;

		if (channelIndex == 0) monitor.setProgress(0);
		if ( monitor.isCanceled() ) return;

		// send packetSize bytes 4 times and measure time
		long totalSent = 0;

		// totalSent adds up the lengths of the returned arrays, not the requested packetSize.
		totalSent += sender.service.sendTestData( packetSize ).length;
		if (channelIndex == 0) monitor.setProgress(1);
		if ( monitor.isCanceled() )	return;
		
		totalSent += sender.service.sendTestData( packetSize ).length;
		if (channelIndex == 0) monitor.setProgress(2);
		if ( monitor.isCanceled() )	return;
		
		totalSent += sender.service.sendTestData( packetSize ).length;
		if (channelIndex == 0) monitor.setProgress(3);
		if ( monitor.isCanceled() )	return;

		totalSent += sender.service.sendTestData( packetSize ).length;

		// Measures from the end of the ping, minus seven one-way latencies.
		long time = System.nanoTime() - (end + latency * 7);

		if (channelIndex == 0) monitor.setProgress(4);
		if ( monitor.isCanceled() )	return;

		long latencyMs = TimeUnit.NANOSECONDS.toMillis(latency);
		// toSeconds truncates, so under one second gives 0 and totalSent is used directly as bytes
		// per second. Example: 10,000,000 bytes in 4.9 s gives timeSec 4, which is 2,500,000 B/s
		// or 2500 KB/sec.
		long timeSec = TimeUnit.NANOSECONDS.toSeconds(time);
		long bytesPerSec = timeSec == 0 ? totalSent : totalSent / timeSec;
		long kiloBytesPerSec = bytesPerSec / 1000; // kilo here means 1000

		result = String.format(
				"Channel: %d latency: %d ms, bandwidth: %d KB/sec.",
				channelIndex, latencyMs, kiloBytesPerSec);
	}
}
