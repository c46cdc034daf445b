package com.torlelin.License;

import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.OsUtils;

import imagestudio.ImageStudioApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Restarts SeeTest once the running instance has closed
 */
public class SelfExecutor
{
	/**
	 * Only the sleeps count toward this limit: 10000 / 500 gives at most 20 polls, and the time
	 * spent running each check comes on top.
	 */
	private static long timeoutMillis = 10 * 1000;
	private static long pollIntervalMillis = 500;
	private static final Logger _log = Logger.getLogger( SelfExecutor.class );

	
	/**
	 * Waits for the running application to close and launches it again
	 * @param args		Command line arguments (not used)
	 */
	public static void main( String[] args )
	{
		_log.debug( "Self Executer started");
		
		//Wait until the running instance is closed
		waitForApplicationClosed();
		LoggerFactory.getLogger( SelfExecutor.class ).error( "the user dir is : " +  System.getProperty( "user.dir" ));
		
		String appToLaunch = "";
		
		//First try restart according to OS
		if( OsUtils.isWindows())
		{
			appToLaunch = ImageStudioApp.windowsExecutable;
		}
		else
		{
			appToLaunch = ImageStudioApp.unixExecutable;
		}
		
		//User dir override for SeeTest Manual
		if(System.getProperty( "user.dir" ).toLowerCase().contains( "manual" ))
		{
			// A user dir containing "manual" in any case overrides the OS choice.
			appToLaunch = ImageStudioApp.manualExecutable;
			_log.debug( "Trying to restart SeeTest Manual" );
		}
		
		LoggerFactory.getLogger( SelfExecutor.class ).error( "the whole path is : " + new File(new File( System.getProperty( "user.dir" ) ), appToLaunch).getAbsolutePath());

		ProcessBuilder pb = 
		new ProcessBuilder( new File(new File( System.getProperty( "user.dir" ) ), appToLaunch).getAbsolutePath());
		
		try
		{
			// The child is not waited on, and this method returns right after starting it.
			pb.start();
		}
		catch( IOException e )
		{
			_log.error( "Tried to launch SeeTest from: \"" + appToLaunch + "\" and failed");
			ImageStudioHelpers.logInfo( "The restart has failed. Please restart SeeTest Manualy",
					"SeeTest Restart" );
		}
	}
	
	/**
	 * Checks if process is running
	 * 
	 * @param processName SeeTest process name
	 * @param isWindows not used
	 * @return True if process is running
	 * @throws IOException
	 */
    private static boolean isProcessRunning( String processName, boolean isWindows ) throws IOException
    {
    	//Testing for windows
        String rundll32Path = System.getenv( "windir" ) + "\\system32\\tasklist.exe";
        String windowsTasklistCommand = rundll32Path;
        
        //Testing for linux
        String linuxShellCommand = "if [ `ps aux | grep SeeTestAutomation | wc -l` -lt 4 ]; then echo ProcessNotRunning ; else echo " + processName + "; fi"; 
        
        //Running the correct shell command according to OS
		String command[] = { "/bin/sh", "-c", linuxShellCommand};
    	
        if( !OsUtils.isUnix())
        {
            // The Windows task list is unfiltered, so the name may match anywhere in any line.
            String command1[] = { windowsTasklistCommand };
        	command = command1;
        }
        
        Process p = null;
        String line;
        boolean isRunning = false;
        BufferedReader input = null;
        
        //Executing the command
        try
        {
	        p = new ProcessBuilder( command ).redirectErrorStream( true ).start();
	        input =
	                new BufferedReader( new InputStreamReader( p.getInputStream() ) );
	
	        //Reading the result and iterating through it
	        do 
	        {
	        	// The Unix script echoes processName once ps shows four or more matching lines, so
	        	// a match on any line means running and end of output means not.
	        	line = input.readLine();
	        	if(line != null)
	        		isRunning = line.contains( processName );
	        }
	        while (line != null && !isRunning);
	
	        input.close();
	        return isRunning;
        }
        catch(IOException e)
        {
        	_log.debug( "Tried to check whether " + processName + " is running and failed to run the shell script.");
        	e.printStackTrace(  );
        	// Rethrown so the caller falls back to a fixed wait.
        	throw (e);
        }
        finally
        {
        	if( input != null )
        	{
        		try
        		{
        			input.close();
        		}
        		catch( IOException e )
        		{
        			_log.debug( "Failed to close the process output reader" );
        		}
        	}
        	if( p != null )
        	{
        		p.destroy();
        		try
        		{
        			p.waitFor();
        		}
        		catch( InterruptedException e )
        		{
        			Thread.currentThread().interrupt();
        		}
        	}
        }
    }
    
    /**
     * Waits for application to be closed
     * @return	True if closed or maximum time has been reached
     */
    private static boolean waitForApplicationClosed()
    {
    	long counter = 0;

    	try
    	{
	    	//Poll until the process is gone or the timeout is reached
	    	while( counter < timeoutMillis && 
	    		    (OsUtils.isUnix() ? 
	    		    	isProcessRunning( "SeeTestRunning", true ) :
	    				( System.getProperty( "user.dir" ).toLowerCase().contains( "manual" ) ?
	    					isProcessRunning( ImageStudioApp.manualProcessName, true ) :
	    					isProcessRunning( ImageStudioApp.processName, true ) ) ) )
	    	{
	    		counter += pollIntervalMillis;
	    		ImageStudioHelpers.sleep( pollIntervalMillis );
	    	}
	    	if( counter >= timeoutMillis )
	    	{
	    		_log.debug( "Timeout while waiting for the application to be closed" );
	    	}
	    	// Returns true even after a timeout, so the relaunch goes ahead regardless.
	    	return true;
    	}
    	catch(IOException e)
    	{
    		_log.debug( "Wait 7 seconds before trying to restart SeeTest" );
    		// Whether the process is still up is unknown here, so wait a fixed time before
    		// relaunching.
    		ImageStudioHelpers.sleep( 7000 );
    		return true;
    	}
    }
}
