package com.torlelin.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.helpers.CountingQuietWriter;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.OptionConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Simplified, customized version of {@code RollingFileAppender}
 */
public class STRollingFileAppender extends FileAppender {
  /**
   * Rolled files are named prefix + timestamp + ".log", where the prefix is the file name up to
   * its first '-'.
   */
  public static final String LOG_TIMESTAMP_FORMAT = "-yyyy-MM-dd-HH-mm-ss";
  public static final String LOG_POSTFIX = ".log";

  // The default maximum file size is 10MB.
  protected long maxFileSize = 10*1024*1024;

  // There is one backup file by default.
  protected int maxBackupIndex = 1;

  /**
   * Byte count that must also be reached before rolling. 0 means roll as soon as maxFileSize is
   * hit.
   */
  private long nextRollover = 0;

  /**
   * The default constructor simply calls its {@link
   * FileAppender#FileAppender parents constructor}.
   */
  public STRollingFileAppender() { super(); }

  /**
   * Instantiate a RollingFileAppender and open the file designated by
   * <code>filename</code>. The opened filename will become the output
   * destination for this appender.

   * <p>If the <code>append</code> parameter is true, the file will be
   * appended to. Otherwise, the file desginated by
   * <code>filename</code> will be truncated before being opened.
   * */
  public STRollingFileAppender(Layout layout, String filename, boolean append) throws IOException {
    super(layout, filename, append);
  }

  
  public STRollingFileAppender(Layout layout, String filename) throws IOException {
    super(layout, filename);
  }

  /**
     Returns the value of the <b>MaxBackupIndex</b> option.
   */
  public
  int getMaxBackupIndex() {
    return maxBackupIndex;
  }


  /**
     Get the maximum size that the output file is allowed to reach
     before being rolled over to backup files.
  */
  public
  long getMaximumFileSize() {
    return maxFileSize;
  }


  public 
  void rollOver() {
    // Names are sorted as text; the zero-padded, most-significant-first timestamp format makes
    // index 0 the oldest.
    List<String> allLogFilenames = getAllLogFilenames();
    File oldestFile = getOldestLogFile(allLogFilenames);
    // When more than maxBackupIndex matching files exist, the oldest is deleted before the new file
    // is opened.
    if (allLogFilenames.size() > maxBackupIndex) oldestFile.delete();

    if(qw != null) {
      long size = ((CountingQuietWriter) qw).getCount();
      LogLog.debug("rolling over count="+size);
      // if operation fails, do not roll again until
      // maxFileSize more bytes are written
      nextRollover = size+maxFileSize;
    }


    LogLog.debug("maxBackupIndex="+maxBackupIndex);

    File target = null;
    
    try {
      // The new file is opened with append=false, so an existing file of the same name is
      // truncated.
      target = getNewLogFile();
      // This will also close the file. This is OK since multiple
      // close operations are safe.
      this.setFile(target.getAbsolutePath(), false, bufferedIO, bufferSize);
      nextRollover = 0;
    }
    catch(IOException e) {
      if (e instanceof InterruptedIOException) {
        Thread.currentThread().interrupt();
      }
      LogLog.error("setFile("+target.getAbsolutePath()+", false) call failed.", e);
    }
  }

	private File getOldestLogFile(List<String> allLogFilenames) {
		if (allLogFilenames == null || allLogFilenames.isEmpty()) {
			return null;
		}

		String name = allLogFilenames.get(0);

		return new File(getLogsFolder(), name);
	}

	private File getNewestLogFile(List<String> allLogFilenames) {
		if (allLogFilenames == null || allLogFilenames.isEmpty()) {
			return null;
		}

		String name = allLogFilenames.get(allLogFilenames.size() - 1);

		return new File(getLogsFolder(), name);
	}

	private String extractLogPrefix() {
		File file = new File(fileName);
		String nameWihoutExt = FilenameUtils.removeExtension(file.getName());

		// The prefix ends at the first '-', so "agent-x.log" gives "agent". A prefix must not
		// itself contain '-'.
		int startTimestampIndex = nameWihoutExt.indexOf("-");
		return startTimestampIndex == -1 ? nameWihoutExt
				: nameWihoutExt.substring(0, startTimestampIndex);
	}

	private File getNewLogFile() {
		File logsFolder = new File(fileName).getParentFile();
		String logPrefix = extractLogPrefix();
		String timestamp = new SimpleDateFormat(LOG_TIMESTAMP_FORMAT)
				.format(new Date());

		return new File(logsFolder, logPrefix + timestamp + LOG_POSTFIX);
	}

	private File getLogsFolder() {
		File currentLogFile = new File(fileName);
		return currentLogFile.getParentFile();
	}

	private List<String> getAllLogFilenames() {
		File logFolder = new File(fileName).getAbsoluteFile().getParentFile();
		String logPrefix = extractLogPrefix();

		FilenameFilter filter = new RollingLogFileFilter(this, logPrefix);
		String[] list = logFolder.list(filter);
		if (list == null) {
			return new ArrayList<String>();
		}
		Arrays.sort(list);
		return new ArrayList<String>(Arrays.asList(list));
	}
  
  
  /**
   * The numbered scheme: file.1 to file.N are shifted up and file.N is dropped. subAppend calls
   * rollOver, not this.
   */
  public 
  void rollOver2() {
    File target;
    File file;

    if(qw != null) {
      long size = ((CountingQuietWriter) qw).getCount();
      LogLog.debug("rolling over count="+size);
      // if operation fails, do not roll again until
      // maxFileSize more bytes are written
      nextRollover = size+maxFileSize;
    }


    LogLog.debug("maxBackupIndex="+maxBackupIndex);

    boolean renameSucceeded = true;
    // If maxBackups <= 0, then there is no file renaming to be done.
    if(maxBackupIndex > 0) {
      // Delete the oldest file.
      file = new File(fileName + '.' + maxBackupIndex);
      if (file.exists())
        renameSucceeded = file.delete();

      // Map {(maxBackupIndex - 1), ..., 2, 1} to {maxBackupIndex, ..., 3, 2}
      for (int i = maxBackupIndex - 1; i >= 1 && renameSucceeded; i--) {
        file = new File(fileName + "." + i);
        if (file.exists()) {
          target = new File(fileName + '.' + (i + 1));
          LogLog.debug("Renaming file " + file + " to " + target);
          renameSucceeded = file.renameTo(target);
        }
      }

      if(renameSucceeded) {
        // Rename fileName to fileName.1
        target = new File(fileName + "." + 1);

        this.closeFile();

        file = new File(fileName);
        LogLog.debug("Renaming file " + file + " to " + target);
        renameSucceeded = file.renameTo(target);
        // if file rename failed, reopen file with append = true
        if (!renameSucceeded) {
          try {
            this.setFile(fileName, true, bufferedIO, bufferSize);
          }
          catch(IOException e) {
            if (e instanceof InterruptedIOException) {
              Thread.currentThread().interrupt();
            }
            LogLog.error("setFile("+fileName+", true) call failed.", e);
          }
        }
      }
    }

    // if all renames were successful, then
    if (renameSucceeded) {
      try {
        // This will also close the file. This is OK since multiple
        // close operations are safe.
        this.setFile(fileName, false, bufferedIO, bufferSize);
        nextRollover = 0;
      }
      catch(IOException e) {
        if (e instanceof InterruptedIOException) {
          Thread.currentThread().interrupt();
        }
        LogLog.error("setFile("+fileName+", false) call failed.", e);
      }
    }
  }


  /**
   * Opens the given file; when appending, the written-bytes count starts at
   * the file's current length.
   */
  @Override
  public synchronized
  void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize) throws IOException {
    // Uses this appender's bufferedIO and bufferSize fields, not the arguments.
    super.setFile(fileName, append, this.bufferedIO, this.bufferSize);
    if (append) {
      File file = new File(fileName);
      ((CountingQuietWriter) qw).setCount(file.length());
    }
  }


  /**
   * <p>Sets the rolling file count, i.e. the number of files that will
   * be created before overwriting older logs.
   * @param maxBackupIndex The maximum number of rollover files
   * to keep.
   * */
  public
  void setMaxBackupIndex(int maxBackupIndex) {
    this.maxBackupIndex = maxBackupIndex;
  }



  /**
     Set the maximum size that the output file is allowed to reach
     before being rolled over to backup files.
     <p>This method is equivalent to {@link #setMaxFileSize} except
     that it is required for differentiating the setter taking a
     <code>long</code> argument from the setter taking a
     <code>String</code> argument by the JavaBeans {@link
     java.beans.Introspector Introspector}.
     @see #setMaxFileSize(String)
  */
  public
  void setMaximumFileSize(long maxFileSize) {
    this.maxFileSize = maxFileSize;
  }


  /**
     Set the maximum size that the output file is allowed to reach
     before being rolled over to backup files.
     <p>In configuration files, the <b>MaxFileSize</b> option takes an
     long integer in the range 0 - 2^63. You can specify the value
     with the suffixes "KB", "MB" or "GB" so that the integer is
     interpreted being expressed respectively in kilobytes, megabytes
     or gigabytes. For example, the value "10KB" will be interpreted
     as 10240.
  */
  public
  void setMaxFileSize( String value) {
    // An unparsable value falls back to maxFileSize + 1, so with the default 10 MB it becomes
    // 10485761.
    maxFileSize = OptionConverter.toFileSize(value, maxFileSize + 1);
  }


  protected
  void setQWForFiles(Writer writer) {
     // rollOver, setFile and subAppend all cast qw to CountingQuietWriter, so it must stay that
     // type.
     this.qw = new CountingQuietWriter(writer, errorHandler);
  }

  @Override
  protected void subAppend(LoggingEvent event) {
	// A name without '-' is a base name. The newest matching timestamped file, or a new one, is
	// opened in append mode. That path contains '-', so later appends skip this; a '-' in a folder
	// name skips it too.
	if ((fileName == null) || (!fileName.contains("-"))) {
		File logfile = null;
		try {
			List<String> allLogFilenames = getAllLogFilenames();
			logfile = getNewestLogFile(allLogFilenames);
			if (logfile == null) {
				logfile = getNewLogFile();
			}

			if (logfile != null) {
				this.setFile(logfile.getAbsolutePath(), true, this.bufferedIO,
						this.bufferSize);
			}
		} catch (Exception e) {
			String path = logfile != null ? logfile.getAbsolutePath() : "";
			LogLog.error("setFile(" + path + ", false) call failed.", e);
		}
	}
	super.subAppend(event);
    if((fileName != null) && (qw != null)) {
      long size = ((CountingQuietWriter) qw).getCount();
      // Roll only when both the size limit and nextRollover have been reached.
      if (size >= maxFileSize && size >= nextRollover) {
        rollOver();
      }
    }
  }
}
