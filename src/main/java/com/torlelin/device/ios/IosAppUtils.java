/*
 * Static helpers for iOS devices. Launching an app and running mayfly each open a short-lived
 * agent client from the device's agent host string and close it afterwards. postJson sends JSON
 * through a given HTTP client and buffers the reply. ensureProvisioningProfile falls back from a
 * locally selected profile to signing data fetched from the cloud server. The remaining helpers
 * locate an .app bundle in a folder or IPA file and warn the user about profiles expiring within
 * ten days.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.Device;
import com.torlelin.device.ReportLogger;
import com.torlelin.device.RemoteAgentManager;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.instrumentation.ios.IosSigningBundle;
import com.torlelin.device.ios.profile.ProfileInstaller;
import com.torlelin.device.ios.profile.ProvisionProfileInfo;
import com.torlelin.device.ios.profile.ProvisionProfileUtils;
import com.torlelin.image.ToastLength;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.NativeHttpClient;
import com.torlelin.image.agent.cloudserver.CloudServerClient;
import com.torlelin.image.agent.cloudserver.CloudServerConnectionStatus;
import com.torlelin.utils.Dialogs;
import com.torlelin.utils.OsUtils2;
import com.torlelin.utils.TempFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.swing.SwingUtilities;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

public class IosAppUtils {

    private static Logger _log = Logger.getLogger(IosAppUtils.class);


    /**
     * Returns true once the agent accepts the start request and false on most failures.
     */
    public static boolean launchApplication(DeviceInfoImpl device, String bundleId) {
        IosDevicesService agent = null;
        try {
            // The agent host string splits into host, port and a third part, all passed to the
            // client factory; a non-numeric port fails here and is handled by the catch below.
            String[] hostParts = RemoteAgentManager.splitHostAndPort(device.getAgentHost());
            int port = Integer.parseInt(hostParts[1]);
            agent = AgentManagementClientFactory.createIosService(
            		hostParts[0], port, 
            		hostParts[2],
            		120 * 1000, device.isSecured());
            agent.startApplication(device.getSerialNumber(), bundleId);
            _log.info("Started application " + bundleId + " on " + device);
            return true;
        } catch (Exception e) {
            // Only this exact message becomes a user-facing exception; every other failure is
            // logged and reported as false.
            if(e.getMessage()!=null){
                if(e.getMessage().equals("User interaction is needed")){
                    throw new InternalException(null,"Please Launch iOS Bridge Application On The Device. This Is Only Required Upon First Connection.","INTERNAL_ERROR");
                }
            }

            _log.warn("Failure. Could not launch application " + bundleId + " on " + device,e);
            return false;
        }
        finally{
            // The client is closed on success and failure alike; it stays null if creation failed.
            if(agent!=null)	AgentManagementClientFactory.closeClient(agent);
        }
    }

    /**
     * Runs mayfly on the device; any failure is only logged, so callers get no signal.
     */
    public static void runMayfly(DeviceInfoImpl device) {
        IosDevicesService agent = null;
        try {
            String[] hostParts = RemoteAgentManager.splitHostAndPort(device.getAgentHost());
            int port = Integer.parseInt(hostParts[1]);
            agent = AgentManagementClientFactory.createIosService(
            		hostParts[0], port, 
            		hostParts[2],
            		120 * 1000, device.isSecured());
            agent.mayfly(device.getSerialNumber());
        } catch (Exception e) {
            _log.error("could not run mayfly on " + device.getAgentHost(), e);
        }
        finally{
            if(agent!=null)	AgentManagementClientFactory.closeClient(agent);
        }
    }

    /**
     * Posts jsonObject as a UTF-8 JSON body to the URI in hostPort and copies the whole response
     * into memory one byte at a time; any failure is logged and rethrown as RuntimeException.
     */
    public static ByteArrayOutputStream postJson(String jsonObject, String hostPort, NativeHttpClient httpClient)
    {
        HttpPost request = new HttpPost(hostPort);
        request.setHeader("Content-type", "application/json");
        ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
        try {
            StringEntity params = new StringEntity(jsonObject,"UTF-8");
            request.setEntity(params);
            org.apache.http.HttpResponse response = httpClient.execute(request);
            InputStream inputStream = response.getEntity().getContent();

            int b;
            while((b=inputStream.read())!=-1)
            {
                responseBody.write(b);
            }
        } catch (Exception ex) {
            _log.warn("Could not access " + hostPort, ex);
            throw new RuntimeException(ex);
        }
        return responseBody;
    }


    /**
     * Any exception from selecting a local profile, not only a missing one, triggers the cloud
     * fallback. The fallback runs only while the active cloud server is connected and has signing
     * data for this serial; otherwise the method returns quietly with no profile installed.
     */
    public static void ensureProvisioningProfile(String serialNumber) {
        Device device = DeviceManager.getInstance().getDeviceBySerialNumber(serialNumber);
        try {
            ReportLogger.reportStepStart(device,"\t3.4.1 Provision Profile Exists on the device");
            ProfileInstaller.getInstance().selectProfile(serialNumber, true, null, false,false);
            _log.info("existing profiles was found for: " + serialNumber);
            ReportLogger.reportStepResult(device,"\t3.4.1 Provision Profile Exists on the device","Success");
        }
        catch(Exception e){
            ReportLogger.reportStepResult(device,"\t3.4.1 Provision Profile Exists on the device","Failure",e);
            _log.info("No profile was found for: " + serialNumber + ", will try to get it from the cloud");
            CloudServerClient cloudClient = CloudServerClient.getInstance();
            if(cloudClient.getConnectionState(cloudClient.getActiveServer())== CloudServerConnectionStatus.CONNECTED)
            {
                byte[] signingData = cloudClient.getSigningDataFor(serialNumber);
                if(signingData!=null){
                    File unzipFolder = null;
                    try{
                        ReportLogger.reportStepStart(device,"\t3.4.2 Provision Profile Exists on the server");
                        File signingZip = TempFileManager.getInstance().createTempFile();
                        FileUtils.writeByteArrayToFile(signingZip, signingData);
                        IosSigningBundle bundle = new IosSigningBundle(signingZip);
                        bundle.createBundle();
                        // Recorded before installing so the finally block removes the extracted
                        // files even when installation throws.
                        unzipFolder = bundle.getProvisioningFile().getParentFile();
                        // The zip is deleted once the bundle is extracted; the install reads the
                        // extracted files.
                        signingZip.delete();


                        // Install the profile.
                        if(OsUtils2.isNotMacOs()){
                            ProfileInstaller.getInstance().installProfile(bundle.getProvisioningFile(), bundle.getP12File(), bundle.getPassword());
                        }else{
                            ProvisionProfileUtils.importProfile(bundle.getProvisioningFile(), bundle.getP12File(), bundle.getPassword());
                        }
                        
                        ReportLogger.reportStepResult(device,"\t3.4.2 Provision Profile Exists on the server","Success");
                    }
                    catch(Exception ex){
                        ReportLogger.reportStepResult(device,"\t3.4.2 Provision Profile Exists on the server","Failure",ex);
                        _log.warn("Could not import signing data from cloud", ex);
                        throw new RuntimeException(ex);
                    }
                    finally {
                        if (unzipFolder!=null) {
                            try {
                                // Cleanup failures are ignored so they cannot hide the install
                                // result.
                                FileUtils.deleteDirectory(unzipFolder);
                            }catch (IOException ioe) {
                                ;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * assertLog only logs an error when nothing is found; the null result still reaches the
     * caller.
     */
    public static File findAppFolder(File dir) {
        File appFolder = findAppFolderRecursive(dir);
        _log.assertLog(appFolder != null, "Found no *.app folder under directory " + dir.getAbsolutePath());
        return appFolder;
    }

    /**
     * Depth-first search that returns dir itself if its name ends in .app, and otherwise the first
     * match found among subfolders in listFiles order, never looking inside a match. For example,
     * Payload/Demo.app is returned for Payload. dir must be a directory, since listFiles returns
     * null otherwise.
     */
    public static File findAppFolderRecursive(File dir) {
        if (dir.getName().endsWith(".app"))
            return dir;
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                File result = findAppFolderRecursive(f);
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * Returns the first explicit directory entry whose name ends in .app/, in the archive's entry
     * order; an archive that lists only files yields empty, as does one that cannot be opened.
     */
    public static Optional<ZipArchiveEntry> findAppEntryInZip(File ipa) {
        try (ZipFile zipFile = new ZipFile(ipa)) {
            return Collections.list(zipFile.getEntries()).stream()
                    // find any folder that ends with ".app/" which indicates that this is the app installed
                    .filter(entry -> entry.isDirectory() && entry.getName().endsWith(".app/"))
                    .findFirst();
        } catch (IOException ex) {
            _log.warn("iOS - No folder ending with app was found in the given file: " + ipa);
        }

        return Optional.empty();
    }

    public static void notifyExpiringProfiles() {
        try {
            List<String> almostExpiredProfiles = new ArrayList<>();
            ProfileInstaller instance = ProfileInstaller.getInstance();

            Calendar calendar = Calendar.getInstance();
            // The cutoff is ten days from now, and expired profiles fall before it too; a profile
            // ending in 3 days is listed, one ending in 15 is not.
            calendar.add(Calendar.DAY_OF_MONTH, 10);
            for (int i = 0; i < instance.getProfileCount(); i++) {
                ProvisionProfileInfo profileInfo0 = instance.getProfileAt(i);
                if (profileInfo0.getExpirationDate().before(calendar.getTime())) {
                    almostExpiredProfiles.add(profileInfo0.getName());
                }
            }

            // No notification is shown unless at least one profile is near expiry.
            if (almostExpiredProfiles.isEmpty()) return;

            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("The following profile(s) have expired or about to expire soon").append("<ul>");
            for (String almostExpiredProfile : almostExpiredProfiles) {
                messageBuilder.append("<li>").append(almostExpiredProfile).append("</li>");
            }
            messageBuilder.append("</ul>");

            messageBuilder.append("Please provide an alternative Provisining Profile.");
            messageBuilder.append("<br/>");
            // The notification is shown on the Swing event thread; the message is HTML with one
            // list item per profile name.
            SwingUtilities.invokeLater(() ->
                    Dialogs.getInstance().showNotification(messageBuilder.toString(), ToastLength.LENGTH_DEVICE_RESERVATION_WILL_END_SOON));
        } catch (Exception ex) {
            // Failures here, including reading the profile list, are only logged.
            _log.warn("Failed to notify about profile expirations", ex);
        }
    }
}
