/*
 * Uploads attachments to a newly created issue and reports the outcome through a shared two-slot
 * result array. The report file is uploaded first. Logs and PNG screenshots follow for each device
 * listed in the properties. A failed report upload ends the method early. A failure for one device
 * is only logged, and the loop moves on to the next device. Slot 0 receives the issue key and slot
 * 1 a failure message.
 */
package com.torlelin.lcmt.jira;

import com.atlassian.jira.rest.client.NullProgressMonitor;
import com.atlassian.jira.rest.client.domain.Issue;
import com.torlelin.device.Device;
import com.torlelin.device.LogFileWriter;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.mirror.Screen;
import com.torlelin.utils.TempFileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

import javax.imageio.ImageIO;

class ReportAttacher implements IssueListener
{
	final Map properties;
	final File reportFile;
	final ReportTool tool;
	/**
	 * Shared with the caller and must hold at least two elements. Index 0 gets the created issue
	 * key and index 1 gets an error text.
	 */
	final String[] result;

	ReportAttacher( ReportTool tool, Map properties, File reportFile, String[] result )
	{
		this.tool = tool;
		this.properties = properties;
		this.reportFile = reportFile;
		this.result = result;
	}

	@Override
	public void onIssueCreated( Issue issue )
	{
		// Attach pdf report
		try
		{
			ReportTool.log.info( tool.getToolName() + ": Created issue " + issue.getKey() );

			// Only the presence of the key matters; the uploaded file is always reportFile, not
			// the property's value.
			if ( properties.containsKey( "report.path" ) )
			{
				try ( FileInputStream reportStream = new FileInputStream( reportFile ) )
				{
					tool.restClient.getIssueClient().addAttachment( new NullProgressMonitor(),
							issue.getAttachmentsUri(),
							reportStream, reportFile.getName() );
				}
				ReportTool.log.info( tool.getToolName() + ": Attached pdf report to issue " + issue.getKey() );
			}
		}
		catch ( Exception ex )
		{
			ReportTool.log.error( tool.getToolName() + ": Could not attach report file" );
			// Returning here skips all log and screenshot uploads and leaves result[0] unset, so
			// the caller sees the failure text without an issue key.
			result[1] =	"Issue " + issue.getKey() + " created, but report attachment failed.";
			return;
		}

		// Attach device log files, when required
		if ( properties.containsKey( "include.devices.log" ) )
		{
			// Each name is resolved, logged and uploaded on its own, so one bad device does not
			// stop the others.
			String[] devices = DeviceListParser.parseDeviceList( properties.get( "include.devices.log" ) );
			for ( String deviceName : devices )
			{
				try
				{
					Device device = DeviceManager.getInstance().findOrCreateDevice( deviceName );

					// Save log to file
					File logFile = TempFileManager.getInstance().getOrCreateTempFile( "device_log_" + device.getFullName().replaceAll( "[^a-zA-Z0-9]", "_" ),
							".log", ( String ) null, true );
					// The temp file's name depends only on the sanitized device name, for example
					// "emu-1" becomes "device_log_emu_1". It may already exist, so it is deleted
					// first to keep earlier content out of the upload.
					logFile.delete();
					// A false return is turned into an exception so the shared catch below logs it
					// and skips this device.
					if ( !LogFileWriter.getInstance().writeFile( device::getLog, logFile.getAbsolutePath() ) )
					{
						throw new RuntimeException( "Failed to save device log" );
					}
					try ( FileInputStream logStream = new FileInputStream( logFile ) )
					{
						tool.restClient.getIssueClient().addAttachment( new NullProgressMonitor(),
								issue.getAttachmentsUri(),
								logStream, logFile.getName() );
					}
					ReportTool.log.info( tool.getToolName() + ": Attached device log for device " + deviceName + " to issue "
							+ issue.getKey() );
				}
				catch ( Exception ex )
				{
					ReportTool.log.error( tool.getToolName() + ": Could not attach log file for device " + deviceName );
				}
			}
		}

		// Attach screenshots, when required
		if ( properties.containsKey( "include.devices.screenshot" ) )
		{
			String[] devices = DeviceListParser.parseDeviceList( properties.get( "include.devices.screenshot" ) );
			for ( String deviceName : devices )
			{
				try
				{
					Device device = DeviceManager.getInstance().findOrCreateDevice( deviceName );

					// Get device screen
					Screen screen;
					// The false argument is passed as is. A null screen is treated as a failure
					// for this device only.
					if ( ( screen = device.getScreen( false ) ) == null )
					{
						throw new RuntimeException( "Failed to get screen" );
					}

					// Write image to stream
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					ImageIO.write( screen.getImage(), "png", stream );
					// The PNG is encoded fully in memory, so no temp file is needed, unlike the
					// log path.
					ByteArrayInputStream imageStream = new ByteArrayInputStream( stream.toByteArray() );

					// Attach image to issue
					tool.restClient.getIssueClient().addAttachment(
							new NullProgressMonitor(),
							issue.getAttachmentsUri(),
							imageStream,
							"device_screen_" + device.getFullName().replaceAll( "[^a-zA-Z0-9]", "_" ) + ".png" );
					ReportTool.log.info( tool.getToolName() + ": Attached screenshot for device " + deviceName + " to issue "
							+ issue.getKey() );
				}
				catch ( Exception ex )
				{
					ReportTool.log.error( tool.getToolName() + ": Could not attach screenshot for device " + deviceName );
				}
			}
		}

		// Set even if some device uploads failed, because those failures are only logged.
		result[0] = issue.getKey();
	}

	@Override
	public void onMessage( String msg )
	{
	}

	@Override
	public void onOperationFinished( boolean finishedSuccessfully, String status )
	{
		if ( !finishedSuccessfully )
		{
			// A failed operation's status goes into the same slot used for the report-attachment
			// message.
			result[1] = status;
			ReportTool.log.warn( tool.getToolName() + ": Operation failed: " + status );
		}
		else
		{
			ReportTool.log.info( tool.getToolName() + ": Operation finished successfully" );
		}
	}
}
