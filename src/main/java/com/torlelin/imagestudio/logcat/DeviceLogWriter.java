/*
 * Copies one device's log into a file, keeping at most one writer per device serial in a static
 * registry. start opens the file, writes a header, picks the device's LogBuffer and marks it as
 * file-logged. From then on, each message added to that buffer calls write, which appends the
 * entries not yet written. stop, or a device status other than Open or Ready, closes the file and
 * stops the log source.
 */
package com.torlelin.imagestudio.logcat;

import com.torlelin.device.IosDeviceController;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceListener;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IosSyslogCollector;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.imagestudio.LogEntry;
import com.torlelin.imagestudio.model.DateFormatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Log file writer for a single device
 * 
 * 
 */
public class DeviceLogWriter implements DeviceListener {
	private File logFile = null;
	private LogBuffer logger = null;
	private BufferedWriter writer;
	private LogEntry lastMessage = null;
	private Device device;
	private boolean running = false;
	private Logger _log = Logger.getLogger(DeviceLogWriter.class);
	public static String STOP_MESSAGE =  "Stop logging device";
	/**
	 * Writers are keyed by device serial number; stopWithReason removes the entry, but a
	 * status-driven stop leaves it, so a later start reuses that instance.
	 */
	private static ConcurrentMap<String, DeviceLogWriter> writers = new ConcurrentHashMap<String, DeviceLogWriter>();
	private FileWriter fileWriter;

    private DeviceLogWriter(Device device) {
		super();
		this.device = device;
	}

    /**
     * Returns null when no writer has been started for this serial.
     */
    protected static DeviceLogWriter forDevice(Device device) {
        return writers.get(serialOf(device));
    }

    private static String serialOf(Device device) {
		return device.getDeviceInfo().getSerialNumber();
	}

    /**
     * computeIfAbsent stores the writer before startWriting runs, so forDevice can already find it
     * when the buffer is switched to file logging. Returns the absolute file path, or null on
     * failure.
     */
    public static String start(Device device, String path, boolean append) {
        return writers.computeIfAbsent(serialOf(device), (s) -> new DeviceLogWriter(device)).startWriting(path, append);
	}

	private String startWriting(String path, boolean append) {
		// Starting a running writer closes the current file first, with an end-of-log line naming
		// the restart.
		if (running) {
			stopWriting("Logging restarted to a new file");
		}
        // Only ANDROID and IOS_APP devices are handled; any other type logs an error and returns
        // null.
        if (device.getDeviceType().equals(DeviceType.ANDROID)
                || device.getDeviceType().equals(DeviceType.IOS_APP)) {

            logFile = new File(path);
            // A directory path gets a per-device file name from Device.getLogFileName.
            if (logFile.isDirectory())
                logFile = new File(logFile, Device.getLogFileName(device));

            if (logFile.exists() && !append) {
                _log.info("Overwriting file " + path);
                logFile.delete();
            }
			fileWriter=null;
			try {
				// The file is always opened in append mode, so overwriting is done by deleting the
				// file above.
				fileWriter=new FileWriter(logFile,true);
				writer = new BufferedWriter(fileWriter);
			} catch (Exception ex) {
				_log.error("failed to create file", ex);
				if (fileWriter!=null)
					IOUtils.closeQuietly(fileWriter);
				return null;
			}

			try {
				DateFormat dateFormat = new SimpleDateFormat(
						"dd/MM/yyyy HH:mm:ss");

				Calendar cal = Calendar.getInstance();
				// The header starts with "\nAppended" in append mode and "Created " otherwise,
				// then has the timestamp and the device's detailed description.
				writer.write(((append)?"\nAppended":"Created ")+"log file on: " + dateFormat.format(cal.getTime()) + "\n");
				writer.write(device.getDeviceInfo().toDetailedString());
				writer.newLine();
			} catch (Exception ex) {
				_log.error("failed to write to file", ex);
				IOUtils.closeQuietly(writer);
				IOUtils.closeQuietly(fileWriter);
				return null;
			}
			if (device.getDeviceType().equals(DeviceType.IOS_APP))
				logger = new IosSyslogCollector(1, (IosDeviceController) device);
			else if (device.getDeviceType().equals(DeviceType.ANDROID))
				logger = device.getLogger();
			// This makes the buffer's list model call write instead of notifying Swing, and it
			// must follow the header writes so entries come after them.
			logger.setFileLogger(true, device);
			lastMessage = null;
			running = true;
			DeviceManager.getInstance().addDeviceListener(this);
			_log.info("Started writing log from device " + device.getFullName()
					+ " to file " + logFile.getAbsolutePath());
			return logFile.getAbsolutePath();
		} else
			_log.error("Device type is not supported");


		return null;
	}

	/**
	 * Writes the entries after the last one written (only the newest if that one is no longer in
	 * the list), skipping empty entries and entries equal to the last one written. If writing
	 * fails, logging stops for this device.
	 */
	protected void write() {

		if (!running)
			return;
		// With size 50 and lastMessage found at index 47, first becomes 48 and entries 48 and 49
		// are written. If lastMessage is null or has been pushed out of the ring, first stays 49
		// and only the newest entry is written.
		int last = logger.getListModel().getSize() - 1;
		int first = last;
		if (lastMessage != null) {
			int i = last;
			while (i >= 0 && !lastMessage.equals(logger.getListModel().getElementAt(i)))
				i--;
			if (i >= 0)
				first = i + 1;
		}
		for (int n = first; n <= last; n++) {
		LogEntry le = (LogEntry) logger.getListModel().getElementAt(n);
		try {
			if (le == null || le.getMessage().isEmpty())
				continue;

			if (le.equals(lastMessage))
				continue;
			writer.write(le + "\n");
			lastMessage = le;
		} catch (Exception ex) {
			_log.error("failed to write to file", ex);
			// Any failure on one entry ends the whole log, so no later entry is tried.
			stopWriting("Unexpected error (see SeeTest log for more information)");
			return;
		}
		}
	}

	public static String stop(Device device) {
			return stopWithReason(device, STOP_MESSAGE);

	}

	/**
	 * A missing writer returns null. The "already stopped" note is logged only for the default
	 * STOP_MESSAGE reason.
	 */
	public static String stopWithReason(Device device, String reason) {
		String result=null;
			DeviceLogWriter existing= writers.remove(serialOf(device));
			if (existing!=null)
				result=existing.stopWriting(reason);
			else if (reason.equals(STOP_MESSAGE))
				Logger.getLogger(DeviceLogWriter.class).info("Cannot stop logging: Already stopped");

		return result;
	}

	private String stopWriting(String reason) {
		if (running) {
			// Clearing running first makes any write call that arrives during shutdown return at
			// once.
			running = false;
			String absolutePath=logFile.getAbsolutePath();
			DeviceManager.getInstance().removeDeviceListener(this);
			logger.stopSource();
			try {
				writer.newLine();
				writer.write(DateFormatter.currentTimestamp() + ": End Log: "
						+ reason);
			} catch (Exception ex) {
				_log.error(
						"Error finishing log from device "
								+ device.getFullName() + " to file "
								+ absolutePath, ex);
			}
			try {
				// closeQuietly logs nothing itself, and the path is returned whether or not this
				// block throws.
				IOUtils.closeQuietly(writer);
				IOUtils.closeQuietly(fileWriter);
			} catch (Exception e) {
				_log.error("Error finishing log from device "
						+ device.getFullName() + " to file "
						+ absolutePath, e );
				return absolutePath;
			}
			_log.info("Stopped writing log from device " + device.getFullName()
					+ " to file " +absolutePath);
			return absolutePath;
		}
		return null;

	}

	@Override
	public void deviceStatusChange(Device device, DeviceStatus status) {
		// Only this writer's own device counts. Any status besides Open or Ready ends the log,
		// with the status name as the reason.
		if (device.equals(this.device)) {
			if (!status.equals(DeviceStatus.Open)
					&& !status.equals(DeviceStatus.Ready))
				stopWriting("Device status has changed, the status is now " + status.getStatusName());
		}
	}

	@Override
	public void deviceEdited(Device device) {

	}

	@Override
	public void deviceAdded(Device device) {
	}

	@Override
	public void deviceRemoved(Device device) {
	}

	@Override
	public void stopRecording(Device device) {

	}

}
