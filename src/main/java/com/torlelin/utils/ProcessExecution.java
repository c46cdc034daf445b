package com.torlelin.utils;

import com.torlelin.logging.AppLogger;
import com.torlelin.utils.concurrent.Duration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Predicate;

/**
 * One running process as seen by its reader: background threads collect the selected output
 * streams into one buffer, and {@link #waitForResult} checks that buffer with the acceptor each
 * time new output arrives or the poll period passes. The acceptor may mark the buffer discarded,
 * which drops the bytes it has handled before the next check.
 */
public class ProcessExecution {
	private static final AppLogger log = AppLogger.getLogger(ProcessExecution.class);

	private final ProtectedByteArrayBuffer buffer = new ProtectedByteArrayBuffer(16 << 20);
	private final Object signal = new Object();
	private volatile Predicate<? super ProtectedByteArrayBuffer> acceptor;
	private volatile Process process;
	private volatile boolean terminated;
	/** Guarded by signal. */
	private boolean attached;
	private int openStreams;
	private boolean changed;
	private Exception failure;

	public void setAcceptor(Predicate<? super ProtectedByteArrayBuffer> acceptor) {
		this.acceptor = acceptor;
	}

	/**
	 * Starts reading the streams of p; the streams not selected are drained and dropped, so the
	 * process never blocks on a full pipe.
	 */
	void attach(Process p, StreamSelection streams, String name) {
		process = p;
		boolean out = streams.isA(StreamSelection.STDOUT);
		boolean err = streams.isA(StreamSelection.STDERR);
		synchronized (signal) {
			attached = true;
			openStreams = (out ? 1 : 0) + (err ? 1 : 0);
			changed = true;
			signal.notifyAll();
		}
		startReader(p.getInputStream(), out, "stdout of " + name);
		startReader(p.getErrorStream(), err, "stderr of " + name);
	}

	/** Records a failure to start the process; the next wait reports it. */
	void fail(Exception e) {
		synchronized (signal) {
			failure = e;
			changed = true;
			signal.notifyAll();
		}
	}

	private void startReader(InputStream in, boolean keep, String name) {
		Thread t = new Thread(() -> read(in, keep), name);
		t.setDaemon(true);
		t.start();
	}

	private void read(InputStream in, boolean keep) {
		byte[] chunk = new byte[8192];
		try {
			int n;
			while ((n = in.read(chunk)) >= 0) {
				if (keep && n > 0) {
					ByteArrayInputStream bytes = new ByteArrayInputStream(chunk, 0, n);
					while (bytes.available() > 0 && buffer.readFrom(bytes, bytes.available()) >= 0) {
						// readFrom takes what fits and grows the buffer byte by byte when full
					}
					synchronized (signal) {
						changed = true;
						signal.notifyAll();
					}
				}
			}
		} catch (IOException e) {
			// A stream closed by terminate() is an ordinary end.
			if (keep && !terminated) {
				fail(e);
			}
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				log.debug("Closing a process stream failed", e);
			}
			if (keep) {
				synchronized (signal) {
					openStreams--;
					changed = true;
					signal.notifyAll();
				}
			}
		}
	}

	/**
	 * Waits for new output or for period, then checks in this order: a failure gives EXCEPTION,
	 * ended streams give END_OF_OUTPUT, the acceptor taking the buffer gives ACCEPTED, and a passed
	 * timeout gives TIMEOUT; otherwise it waits again. The result holds the output read so far.
	 */
	public ExecutionResult waitForResult(Duration period, Duration timeout) {
		final long deadline = System.currentTimeMillis() + timeout.toMillis();
		final long periodMs = Math.max(1L, period.toMillis());
		while (true) {
			boolean ended;
			Exception error;
			synchronized (signal) {
				long wait = Math.min(periodMs, deadline - System.currentTimeMillis());
				if (wait > 0 && !changed && !isEnded()) {
					try {
						signal.wait(wait);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return new ExecutionResult(ResultState.EXCEPTION, e);
					}
				}
				changed = false;
				ended = isEnded();
				error = failure;
			}
			if (error != null) {
				return new ExecutionResult(ResultState.EXCEPTION, error);
			}
			if (ended) {
				return new ExecutionResult(ResultState.END_OF_OUTPUT, buffer.snapshot());
			}
			Predicate<? super ProtectedByteArrayBuffer> check = acceptor;
			boolean accepted = check != null && check.test(buffer);
			// The snapshot also drops what the acceptor has marked as handled.
			ProtectedByteArraySnapshot output = buffer.snapshot();
			if (accepted) {
				return new ExecutionResult(ResultState.ACCEPTED, output);
			}
			if (System.currentTimeMillis() >= deadline) {
				return new ExecutionResult(ResultState.TIMEOUT, output);
			}
		}
	}

	private boolean isEnded() {
		return failure != null || terminated || (attached && openStreams <= 0);
	}

	/**
	 * Kills the process and the processes it started (which may hold its pipes open); the next
	 * wait reports END_OF_OUTPUT.
	 */
	public void terminate() {
		Process p = process;
		if (p != null) {
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
		}
		synchronized (signal) {
			terminated = true;
			changed = true;
			signal.notifyAll();
		}
	}

	/** The output read so far. */
	ProtectedByteArraySnapshot output() {
		return buffer.view();
	}
}
