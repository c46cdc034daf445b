package com.torlelin.image.agent.iphone;

import com.torlelin.device.DeviceUtils;
import com.torlelin.device.PortNotFoundOnDeviceException;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.NativeHttpClient;
import com.torlelin.image.agent.appiphone.uinative.SocketHttpClient;
import com.torlelin.image.agent.iphone.devices.IosDevice;
import com.torlelin.logging.assertions.Assertions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to access the instrumentation on iOS device.
 */
public class InstrumentationClient {

    private static Logger _log = LoggerFactory.getLogger(InstrumentationClient.class);

    /**
     * Makes up to two attempts. A RuntimeException is logged and the request is tried again, and
     * the second failure is rethrown.
     */
    public static ByteArrayOutputStream getFromInstrumentation(IosDevice iosDevice, String bundleId, String method, Map<String,String> params, Service bridgeType){
        checkBridgeType(bridgeType);
        // Locking on the bridge object serializes every instrumentation call that passes the same
        // object, across both getFromInstrumentation and uploadFile.
        synchronized (bridgeType) {
            NativeHttpClient client;
            int port = bridgeType.getPort();
            // Holds the most recent failure. After two failed attempts, this is the exception
            // thrown.
            RuntimeException lastError = null;
            for (int i = 0; i < 2; ++i) {
            	try {
                    client = SocketHttpClient.connect(iosDevice, bridgeType, bundleId);
                    StringBuilder sb = new StringBuilder();
                    sb.append("http://").append(DeviceUtils.resolveHost(bundleId)).append(":").append(port).append('/').append(method);
                    return executeGet(params, sb, client);
                } catch (RuntimeException e) {
                	// A missing port on the device is logged briefly without a stack trace. Other
                	// failures are logged in full.
                	if(e.getCause() != null && e.getCause() instanceof PortNotFoundOnDeviceException){
                		_log.warn("Could not access device : could not connect to port " + port + " on device.");
                	}
                	else{
                		_log.warn("Could not access device", e);
                	}
                    lastError = e;
                } catch (Throwable e) {
                    // Throwables that are not RuntimeExceptions are logged and rethrown
                    // immediately, with no second attempt.
                    _log.warn("An error occurred while accessing an iOS device: " + e);
                    throw e;
                }
            }
            throw lastError;
        }
    }

    /**
     * Appends the parameters as a query string and performs a GET. A 2xx body is read byte by byte
     * into memory. A 404 is reported as a user input error and any other status as a device
     * interaction error.
     */
    public static ByteArrayOutputStream executeGet(Map<String, String> params, StringBuilder sb, NativeHttpClient client) {
        // Each pair ends with '&', and a trailing dummy pair closes the string, so {a=1} gives
        // ?a=1&dummy=d. With no parameters, no '?' is added.
        if (params.size() > 0) {
            sb.append('?');
            for (Map.Entry<String, String> kv : params.entrySet()) {
                sb.append(kv.getKey()).append('=').append(kv.getValue()).append('&');
            }
            sb.append("dummy=d");
        }
        String url = sb.toString();
        HttpGet get = new HttpGet(url);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            HttpResponse response = client.execute(get);
            final int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                InputStream is = response.getEntity().getContent();
                int b;
                while ((b = is.read()) != -1) {
                    result.write(b);
                }
            } else if (status == 404) {
                throw new InternalException(null, "Unrecognized command sent to instrumentation. Are you using an old instrumentation version?", "USER_INPUT_ERROR");
            } else {
                throw new InternalException(null, response.getStatusLine().toString(), "DEVICE_INTERACTION");
            }
            return result;
        } catch (InternalException ex) {
            // An InternalException passes through unchanged so its category is kept. Any other
            // exception, such as an IOException from the connection, is wrapped in a
            // RuntimeException.
            throw ex;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Posts the whole file, read into memory, as a raw byte body to a URL built the same way as in
     * executeGet, except that the trailing pair here is upper-case DUMMY. Every non-2xx status,
     * including 404, is reported as a device interaction error.
     */
    private static ByteArrayOutputStream  postFile(Map<String, String> params, StringBuilder sb, NativeHttpClient client, File file) {
    	
       if (params.size() > 0) {
            sb.append('?');
            for (Map.Entry<String, String> kv : params.entrySet()) {
               sb.append(kv.getKey()).append('=').append(kv.getValue()).append('&');
            }
           sb.append("DUMMY=d");
       }
        String url = sb.toString();

        byte[] data = null;
        try {        	
        	// A read failure becomes an internal error before any request is sent.
        	data = Files.readAllBytes(Paths.get(file.getAbsolutePath()));        	
         } catch (IOException e) {
             throw new InternalException(e, e.getMessage(), "INTERNAL_ERROR");
         }
              
        HttpPost post = new HttpPost(url);
        ByteArrayEntity bArrayEntity = new ByteArrayEntity(data);
        post.setEntity(bArrayEntity);               
        
        
       	ByteArrayOutputStream result = new ByteArrayOutputStream();
       	try {
	       	HttpResponse response = client.execute(post);
	       	if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() >= 300) {
	       		throw new InternalException(null, response.getStatusLine().toString(), "DEVICE_INTERACTION");
	       	}
	
	         InputStream  is  = response.getEntity().getContent();	
	         int b;
	         while ((b = is.read()) != -1) {
	             result.write(b);
	         }
       	} catch (Exception e) {       		     
	         // Status errors raised above pass through unchanged. Other failures are logged with
	         // the URL and then wrapped.
	         if (e instanceof InternalException) throw (InternalException) e;
	         _log.warn("Could not access " + url, e);
	         throw new RuntimeException(e);
		} 
      
           
       return result;       	
    }

    public static ByteArrayOutputStream uploadFile(IosDevice iosDevice, String bundleId, String method, Map<String,String> params, File file, Service bridgeType){  	
    	checkBridgeType(bridgeType);
        synchronized (bridgeType) {
            NativeHttpClient client;
        	int port = bridgeType.getPort();
        	RuntimeException lastError = null;
            for (int i = 0; i < 2; ++i) {
            	try {
                    client = SocketHttpClient.connect(iosDevice, bridgeType, bundleId);
                    StringBuilder sb = new StringBuilder();
                    sb.append("http://").append(DeviceUtils.resolveHost(bundleId)).append(":").append(port).append('/').append(method);
                    
                    // A null or missing file is logged and reported as a user input error, and no
                    // request is sent.
                    if (file != null && file.exists()) {
                    	sb.append("/upload");
                    	return postFile(params, sb, client, file);
                    }
                    _log.warn("File is not exist or null, could not upload file to instrumentation.");
                	throw new InternalException(null, "File is not exist.", "USER_INPUT_ERROR");
                } catch (RuntimeException e) {
                	if(e.getCause() != null && e.getCause() instanceof PortNotFoundOnDeviceException){
                		_log.warn("Could not access device : could not connect to port " + port + " on device.");
                	}
                	else{
                		_log.warn("Could not access device", e);
                	}
                    lastError = e;
                } catch (Throwable e) {
                	_log.warn("Other error occorred while accessing an iOS device: " + e);
                	throw e;
                }
            }
            throw lastError;
        }
    }
    
    /**
     * Asserts that the bridge matches the OLD_UI service, using the shared assertion helper with
     * this class's logger.
     */
    private static void checkBridgeType(Service bridgeType) {
        Assertions.assertTrue(bridgeType.matches(Service.OLD_UI), "The passed bridgeType must comply with BridgeType.old_ui", _log);
    }
}
