/*
 * Shared core of the orientation pollers. It holds the current orientation and notifies
 * ForwardListeners with 0 for portrait and 1 for landscape. It starts or stops the subclass's
 * polling as listeners come and go. Subclasses report each reading through applyOrientation and
 * the first known size and orientation through setInitialOrientation. addListener clears the
 * stopped flag just before startPolling, and removing the last listener sets it, so loops that
 * check isRunning end by themselves.
 */
package com.torlelin.device.android.minicap.displaysize;

import com.torlelin.device.ForwardListener;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.minicap.client.MinicapPattern;
import com.torlelin.device.android.minicap.client.MinicapUtils;
import com.torlelin.device.android.minicap.client.StopScheduler;
import com.torlelin.utils.ConcurrencyUtils;
import com.torlelin.utils.Funcs;
import com.torlelin.utils.scheduling.ManagedProcess;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

import org.apache.commons.lang3.tuple.Pair;

public abstract class BaseOrientationPoller implements OrientationPollerApi, ManagedProcess
{
	/**
	 * Copy-on-write, so applyOrientation can iterate a snapshot without locking. The set is also
	 * the lock that makes the add-then-check and remove-then-check steps atomic.
	 */
	protected final Set<ForwardListener>	rotationListeners	= new CopyOnWriteArraySet<>();

	protected final String							deviceId;
	private final AtomicBoolean					stopped				= new AtomicBoolean(false);

	private final StopScheduler					updateTimer			= new StopScheduler();
	/**
	 * Starts as AUTO_ROTATE and keeps that value until an initial setting or a reading replaces
	 * it.
	 */
	private final AtomicReference<Orientation> orientation;
	
	private String									initialSize;
	private Orientation								initialOrientation;

	BaseOrientationPoller(String initialDimensions,
			Orientation initialOrientationn, String serial)
	{
		deviceId = serial;
		orientation = new AtomicReference<>(Orientation.AUTO_ROTATE);

		if (initialDimensions != null)
		{
			// Landscape dimensions go through MinicapUtils.parseScreenSize, the conversion
			// OldOrientationPoller.getScreenSize also applies in landscape. A null result skips
			// the initial setting.
			if (initialOrientationn == Orientation.LANDSCAPE) // landscape
			{
				initialDimensions = MinicapUtils.parseScreenSize(initialDimensions);
			}

			if (initialDimensions != null && initialOrientationn != null)
				setInitialOrientation(Pair.of(initialDimensions, initialOrientationn));
		}
	}

	protected void applyOrientation(Orientation newOrientation)
	{
		// Only null is filtered out. Any other value is stored and
		// announced every time it is applied, even if it has not changed.
		if (newOrientation != null)
		{
			MinicapUtils.logger().d(() -> "Orientation has changed to " + newOrientation);
			orientation.set(newOrientation);

			Iterable<ForwardListener> listeners = rotationListeners;

			// inform listeners
			switch (newOrientation)
			{
			case PORTRAIT:
				listeners.forEach(l -> l.onProgress(0));
				break;
			case LANDSCAPE:
				listeners.forEach(l -> l.onProgress(1));
				break;
			// Other values such as AUTO_ROTATE stay stored, but no listener is told and the
			// closing log is skipped.
			default:
				MinicapUtils.logger().f(() -> "Orientation " + newOrientation + " is neither portrait nor landscape");
				return;
			}
			
			MinicapUtils.logger().d(() -> "Ended post-actions of orientation change of device#" + deviceId + " to " + newOrientation);
		}
	}

	@Override
	public void requestStop()
	{
		MinicapUtils.logger().d(() -> "Minicap orientation poller of #" + deviceId + " is being stopped");
		stopped.set(true);
	}

	@Override
	public boolean isRunning()
	{
		return !stopped.get();
	}

	// Represents ScreenInfoProvider interface
	@Override
	public Orientation getScreenInfo()
	{
		MinicapUtils.logger().trace("MinicapOrientationPoller.getOrientation() called");
		return orientation.get();
	}

	public Orientation getInitialOrientation()
	{
		return initialOrientation;
	}

	@Override
	public void addListener(ForwardListener listener)
	{
		synchronized (rotationListeners)
		{
			updateTimer.updateTime();
			// Polling restarts only for a listener not yet in the set while the poller is stopped.
			// The stopped flag is cleared first, so a loop that checks isRunning on its first run
			// does not end at once.
			if (rotationListeners.add(listener) && !isRunning())
			{
				stopped.set(false);
				startPolling();
			}
		}
	}

	@Override
	public void removeListener(ForwardListener listener)
	{
		// Stops only when this call removed the listener and left the set empty. The else branch
		// logs both a listener that was not present and a removal that left other listeners
		// behind.
		if (ConcurrencyUtils.getSynchronized(rotationListeners, () -> rotationListeners.remove(listener) && rotationListeners.isEmpty()))
			requestStop();
		else
		{
			MinicapUtils.logger().f(() -> "Something wrong occurred in deleting minicap-rotation listener " + listener
					+ " from " + ConcurrencyUtils.getSynchronized(rotationListeners, rotationListeners :: toString));
		}
	}

	@Override
	public abstract String getScreenSize();

	protected abstract BaseOrientationPoller startPolling();

	protected abstract String getClassName();

	protected ProcessBuilder shellCommand(String command)
	{
		// Runs the given script through adb on this device with the shell's source command, as adb
		// -s <serial> shell source <command>.
		return new ProcessBuilder(MinicapUtils.SHELL.getAdbPath(), "-s", deviceId, "shell", "source", command);
	}

	protected ProcessBuilder shellCommandWithPath(String scriptsDir, String fileName)
	{
		// Plain concatenation, so the caller supplies the separator, as
		// MonitoringOrientationPoller does with a leading slash.
		return shellCommand(scriptsDir + fileName);
	}

	/**
	 * Collects the values of all "key=value" matches of the pattern; empty if any match is malformed
	 */
	protected Set<String> grepValues(MinicapPattern patternType, String text)
	{
		Matcher m = patternType.getPattern().matcher(text);
		if (!m.find())
			return Collections.emptySet();

		Set<String> set = new HashSet<>();

		do
		{
			String str = m.group();
			// A match like w=720 adds 720, while a=1=2 splits into three tokens and discards every
			// value collected so far. Equal values collapse into one set entry.
			String[] tokens = str.split("=");
			if (tokens.length == 2)
				set.add(tokens[1]);
			else
			{
				MinicapUtils.logger().f(() -> "grep " + patternType.getPattern() + " over '" + text + "' has yielded a result in a wrong format: " + str);
				return Collections.emptySet();
			}

		}
		while (m.find());
		return set;
	}

	protected String joinValues(Set<String> list)
	{
		return Funcs.getSingle(list);
	}

	protected final void setInitialOrientation(Pair<String, Orientation> initialSetting)
	{
		if (initialSetting != null)
		{
			initialSize = initialSetting.getLeft();
			// Also overwrites the current orientation, so getScreenInfo returns the initial value
			// until a reading arrives.
			orientation.set(initialOrientation = initialSetting.getRight());

			MinicapUtils.logger().d(() -> "Setting initial_orientation=" + initialOrientation + " of " + getClassName() + '#' + deviceId);
		}
	}

	protected final Pair<String, Orientation> getInitialSetting()
	{
		return (initialSize != null && initialOrientation != null) ? Pair.of(initialSize, initialOrientation) : null;
	}
}
