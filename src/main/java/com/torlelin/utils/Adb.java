package com.torlelin.utils;

import com.torlelin.logging.AppLogger;
import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Facade to help us figure out all related to ADB and its environment at any given platform.<br/>
 * Al ADB related code should use the ADB instance and interact with it.
 *
 */
public abstract class Adb {

	private final File adbDir;
	private AppLogger _log = null;
	private static Adb instance = null;
	
	/**
	 * Resolved against user.dir when the object is built; later changes to user.dir are not seen.
	 */
	public Adb() {
		adbDir = new File(new File(System.getProperty("user.dir"), "bin"), "adb");
	}

	/**
	 * Create or retrieve (already prepared) representation of the ADB for this platform.
	 */
	public static Adb getInstance() {
		// The platform is chosen on first use only, and any platform other than macOS gets
		// WindowsAdb.
		if(instance == null){
			if (OsUtils2.isMacOs()) {
				instance = new UnixAdb();
			} else {
				instance = new WindowsAdb();
			}
		}
		return instance;
	}
	
	public abstract Process startProcess(ProcessBuilder pb);
	
	public String getAdbPath() {
		return new File(adbDir, getExecutableName()).getAbsolutePath();
	}
	
	protected abstract String getExecutableName();
	
	protected AppLogger getLog(){
		if(_log == null){
			_log = AppLogger.getLogger(Adb.class);
		}
		return _log;
	}
	
	/**
	 * Rewrites the command as launcher, "-f", then the original arguments. For example, [adb,
	 * devices] becomes [bash, -f, adb, devices].
	 */
	protected void prependArgs (ProcessBuilder pb, String launcher){
		final List<String> _args = pb.command();
		final List<String> fullCmd = new ArrayList<String>(_args.size() + 3);
		fullCmd.add(launcher);
		fullCmd.add("-f");
		//now add the original command
		fullCmd.addAll(_args);
		pb.command(fullCmd);
	}
	
	/**
	 * Returns null when the process cannot be started; the failure is only logged.
	 */
	protected Process tryStart(ProcessBuilder pb){
		Process p = null;
		try {
			p = pb.start();
		} catch (IOException e) {
			getLog().e(()->"Could not run " + pb.command(), e);
		}
		return p;
	}
	
	/**
	 * Reads the streams selected by {@code out}<br/>
	 * (stderr first, then stdout) into one string while the {@code process} runs, then waits for it to exit.
	 */
	public String readProcessOutput(final Process process, final StreamSelection out, final ProcessBuilder pb){
	    final String cmd = pb.command().toString();
	    final ByteArrayBuffer buflet = new ByteArrayBuffer(4000);
        try
        {
            Future<?> f = null;

            // The stdout reader is started before stderr is awaited, so both streams are drained
            // at the same time and append to the one shared buffer.
            if (out.isA(StreamSelection.STDOUT))
            {
                f = readStreamAsync(process.getInputStream(), buflet, "stdout", cmd);
            }
            if (out.isA(StreamSelection.STDERR)) {
                try {
                    readStreamAsync(process.getErrorStream(), buflet, "stderr", cmd).get();
                } catch (ExecutionException e) {
                    getLog().e(()->"Reading stderr stream of " + cmd + " has caused an exception", e);
                }
            }
            if (f != null) {
                try {
                    f.get();
                } catch (ExecutionException e) {
                    getLog().e(()-> "Reading stdout stream of " + cmd + " has caused an exception", e);
                }
            }
            // Wait for child process to exit.
            process.waitFor();
        } catch (InterruptedException e){
            getLog().e(()-> cmd + " has been interrupted", e);
        }
        
        // Uses the same lock as StreamReader so the snapshot sees every appended byte; bytes are
        // decoded with the platform default charset.
        synchronized (buflet) {
            return new String(buflet.toByteArray());
        }
	}

	/**
	 * Each stream is read on a named background task; the returned Future lets the caller wait for
	 * end of stream.
	 */
	private Future<?> readStreamAsync(InputStream stream, ByteArrayBuffer buflet, String streamName, String cmd) {
		return BackgroundExecutor.getInstance().submitNamedTask(streamName + " of " + cmd, new StreamReader(this, stream, buflet));
	}
}
