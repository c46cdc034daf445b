/*
 * Runs the winOperations.exe helper from the install directory. On Windows, the constructor copies
 * the executable and its config file from classpath resources into that directory. An IOException
 * during the copy goes to ErrorReporter instead of being thrown. execute starts the given
 * arguments as a process, with a copy of the current environment and the install directory as the
 * working directory.
 */
package com.torlelin.image;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.FileUtils;

import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.OsUtils;

import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class WinOperationsRunner extends CommandExecutor {

	@Override
	public String getExecutablePath() {
		return AppSettings.getInstallDirectory().getAbsolutePath()+"\\winOperations.exe";
	}
	@Override
	public String getConfigPath() {
		return AppSettings.getInstallDirectory().getAbsolutePath()+"\\winOperations.exe.config";
	}
	public WinOperationsRunner() {
		File executableFile=new File(getExecutablePath());
		File configFile=new File(AppSettings.getInstallDirectory().getAbsolutePath()+"\\winOperations.exe.config");
		if(OsUtils.isWindows()) {
		try {
			FileUtils.saveInputStreamToFile(WindowsDesktopDevice.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/winOperations.exe"), executableFile);
			FileUtils.saveInputStreamToFile(WindowsDesktopDevice.class.getClassLoader().getResourceAsStream("com/torlelin/image/agent/winOperations.exe.config"), configFile);
		}
		catch (IOException e) {
			ErrorReporter.getInstance().report(e);
		}
		}
	}

	@Override
	@SneakyThrows
	public Process execute(String... winOrMacCommands) {
		Process process;
		// The space-joined string is used only for the debug log. exec receives the argument
		// array, so arguments that contain spaces stay whole.
		StringBuffer buf=new StringBuffer();
		for(int i=0;i<winOrMacCommands.length;i++) {
			if(i!=0)
				buf.append(" ");
			buf.append(winOrMacCommands[i]);
		}
		LoggerFactory.getLogger(getClass()).debug("Send command: "+buf.toString());
		
		// The environment is converted to KEY=VALUE strings because Runtime.exec takes envp in
		// that form.
		Map<String, String> envMap = new HashMap<>(System.getenv());
	    String[] envp = new String[envMap.size()];

	    int i = 0;
	    for (String strKey : envMap.keySet()) {
	      envp[i++] = strKey + "=" + envMap.get(strKey);
	    }
		process = Runtime.getRuntime().exec(winOrMacCommands,envp,AppSettings.getInstallDirectory());
		return process;
	}
}
