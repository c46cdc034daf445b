/*
 * Standalone entry point that restarts the main application. It shows a please-wait dialog,
 * initialises configuration from the pnamedir environment variable, and polls until the
 * application's process has exited. It then launches the executable relative to the working
 * directory and exits. Exit code 0 means the launch started, 1 that the old process did not close
 * in time, and 2 that launching failed; each failure is also shown in a message dialog.
 */
package com.torlelin.licenseutil;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.appsetup.AppProcessHelper;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.Waiter;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SelfExecutor {
	
	public final static String PNAME_DIR_ENV = "pnamedir";
	
	
	
	/**
	 * Total wait budget: 60000 ms in 500 ms steps allows up to 120 process checks.
	 */
	private static long waitTimeoutMs = 60000;
	private static long pollIntervalMs = 500;

    public static void main(String[] args) {
        JDialog restartDialog = createRestartDialog();
        restartDialog.setVisible(true);
        
        try {
        	 // A failure here is reported but does not stop the restart.
        	 ImageStudioConfiguration.initWithProgramName(System.getenv(PNAME_DIR_ENV));
        } catch (Exception e) {
        	System.err.println("Could not get pnamedir env variable:");
        	e.printStackTrace();
        	logMessage(Level.ERROR, "Could not get pnamedir env variable", e);
        }

        System.out.println("Self Executor started");
        if (!waitForProcessClose()) {
            String msg = "Timeout waiting for process to close.";
        	logMessage(Level.ERROR, msg, null);
            JOptionPane.showMessageDialog(null, msg, "SeeTest Restart", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }

        // Always false here, so the launch path comes from the non-64-bit executable name.
        boolean is64Bit = false;

        System.out.println("the user dir is : " + System.getProperty("user.dir"));
        String appPath = resolveLaunchPath(is64Bit);
        // A relative app path is resolved against user.dir, so the result depends on the directory
        // this helper was started from.
        String fullPath = new File(new File(System.getProperty("user.dir")), appPath).getAbsolutePath();
        System.out.println("the whole path is : " + fullPath);
        logMessage(Level.DEBUG, "the whole path is : " + fullPath, null);
        ProcessBuilder processBuilder = new ProcessBuilder(fullPath);
        try {
            processBuilder.start();
        } catch (IOException e) {
            System.err.println("Tried to launch SeeTest from: \"" + appPath + "\" and failed");
            logMessage(Level.ERROR, "Tried to launch SeeTest from: \"" + appPath + "\" and failed", e);
            JOptionPane.showMessageDialog(null, "The restart has failed. Please restart SeeTest Manually\n" + e.getClass().getSimpleName() + ": " + e.getMessage(), "SeeTest Restart", JOptionPane.ERROR_MESSAGE);
            System.exit(2);
        }
        System.exit(0);
    }
    
	/**
	 * Best-effort: any exception from the logger is swallowed, so missing logging setup cannot
	 * stop the restart.
	 */
	private static void logMessage(Level level, String message, Exception exception) {
		try {
			Logger.getLogger(SelfExecutor.class).log(level, message, exception);
		} catch (Exception e) {
			// Just ignore, this is a best effort kind of thing.
		}
	}

	/**
	 * A modeless dialog of 350x100 centred on screen, so setVisible does not block main; closing
	 * it only disposes it and the restart goes on.
	 */
	private static JDialog createRestartDialog() {
        JDialog jDialog = new JDialog();
        jDialog.setTitle("Restarting");
        jDialog.setPreferredSize(new Dimension(350, 100));
        JLabel processLabel = new JLabel("Restarting " + ImageStudioConfiguration.getProgramName() + ", please wait...", SwingConstants.CENTER);
        Icon icon = UIManager.getIcon("OptionPane.warningIcon");
        processLabel.setIcon(icon);
        jDialog.getContentPane().add(processLabel);
        jDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        jDialog.pack();
        jDialog.setLocationRelativeTo(null);
        return jDialog;
    }

    private static String resolveLaunchPath(Boolean is64Bit) {
        String appName = AppProcessHelper.getAppExecutableName(is64Bit);
        // On macOS AppConfig.macAppStubPath is appended to the executable name.
        if(OsUtils2.isMacOs()) {
        	appName += AppConfig.macAppStubPath;
        }
        return appName;
    }
    
    /**
	 * Waits for the application to be closed
	 * 
	 * @return whether we were able to show that the program has been closed.
	 */
	public static boolean waitForProcessClose() {
		try {
			// Elapsed time is counted in pollIntervalMs steps rather than read from a clock, so
			// time spent in each process check adds to the real wait.
			for (long i = 0; i < waitTimeoutMs; i += pollIntervalMs) {

				if (!AppProcessHelper.isProcessRunning(AppProcessHelper.getDefaultAppName(), true)) {
					return true;
				}

				Waiter.sleep(pollIntervalMs);
			}

			System.err.println("Timeout while waiting for the application to be closed");
			return false;
		} catch (IOException e) {
			// If the process check fails, wait 7 seconds and try to continue
			System.err.println("Wait 7 seconds before trying to restart SeeTest");
			Waiter.sleep(7000);
			// Returning true lets main go on to launch even though closure was never confirmed.
			return true;
		}

	}

}
