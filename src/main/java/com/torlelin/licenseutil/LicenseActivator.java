/*
 * Runs product-key activation against a remote license server and the local HASP runtime through
 * the Aladdin Hasp library. A caller logs in first. login stores the session id and registration
 * settings in instance fields, and later requests send that id as a JSESSIONID cookie. createC2V
 * reads machine data from the runtime, and activateProductKey wraps it in an XML request and posts
 * it for the product key, returning the activation string from the reply. applyLicense feeds V2C
 * data to the runtime, and registerCustomer uses the stored mode and pending flag to decide
 * whether to send customer XML. Failures surface as unchecked exceptions through rethrow.
 */
package com.torlelin.licenseutil;

import Aladdin.Hasp;

import com.torlelin.License.HaspErrors;
import com.torlelin.License.RegistrationCanceled;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.Dialogs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LicenseActivator {

    /**
     * Has no trailing slash, so most callers join paths with '/'; sendCustomerInfo is the
     * exception because its caller appends the slash. isHttps is true for it, so activation takes
     * the HTTPS branch of openConnection.
     */
    static final String serverUrl = "https://ems.example:443";
    /**
     * 0xc9 is 201, the only status registerCustomer accepts from the customer PUT.
     */
    private static final int customerCreatedStatus = 0xc9;
    /**
     * Relative paths with no leading slash, appended after the separator.
     */
    private static final String loginPath = "ems/v21/ws/loginByProductKey.ws";
    private static final String customerPath = "ems/v21/ws/customer.ws";
    /**
     * Compared with registrationMode parsed from regRequired in the login reply; any other value,
     * including the default 0, means no customer data is sent.
     */
    private static final int regModeOptional = 2;
    private static final int regModeRequired = 3;
    /**
     * Scope limited to the license manager on localhost, used by the C2V and fingerprint queries
     * in createC2V.
     */
    private static final String haspScopeXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
            + "<haspscope>\n"
            + "<license_manager hostname=\"localhost\" />\n"
            + "</haspscope>\n";
    private static final Logger _log = LoggerFactory2.getLogger(LicenseActivator.class);
    /**
     * Sent as the Accept header on login, activation and customer requests, but not by
     * registerKeyByEmail.
     */
    private static final String VERSION = "application/vnd.ems.v12";
    /**
     * Holds null until login succeeds; activation, customer and key requests send it as the
     * JSESSIONID cookie.
     */
    private String sessionId = null;	
	/**
	 * Stays 0 until a login reply carries regRequired.
	 */
	private int registrationMode = 0;
	/**
	 * Copied from redirectToUserReg; registerCustomer proceeds only when it equals "true" ignoring
	 * case, so the empty default skips registration.
	 */
	private String registrationPending = "";   

    /**
     * Each XML parse in this class builds its parser from this factory, so server replies, V2C
     * data and HASP info share the same entity and DTD settings.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // external entities and DTDs are never resolved
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbf.setExpandEntityReferences(false);
        return dbf;
    }

    /**
     * Returns null when the body contains "<html>" in any case; login logs that as no login data.
     * Otherwise it returns the text of the sessionId, regRequired and redirectToUserReg elements,
     * with null for any element that is absent. Parse errors are rethrown unchanged.
     */
    private static LoginResult parseLoginResponse(String xml) {
        try {
            if (xml.toLowerCase().contains("<html>")) {
                return null;
            }
            
            ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            Document doc = newDocumentBuilderFactory().newDocumentBuilder().parse(stream);
            NodeList nl = doc.getElementsByTagName("sessionId");
            String sessionId = null;
            // Each pass reads item(0), so only the first matching element's text is kept however
            // many there are.
            if (nl != null && nl.getLength() > 0) {
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(0).getNodeType() == Node.ELEMENT_NODE) {
                        sessionId = nl.item(0).getTextContent();
                    }
                }
            }
            
            nl = doc.getElementsByTagName("regRequired");
            String regRequired = null;
            if (nl != null && nl.getLength() > 0) {
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(0).getNodeType() == Node.ELEMENT_NODE) {
                        regRequired = nl.item(0).getTextContent();
                    }
                }
            }           
            nl = doc.getElementsByTagName("redirectToUserReg");
            String redirectToUserReg = null;
            if (nl != null && nl.getLength() > 0) {
                for (int i = 0; i < nl.getLength(); i++) {
                    if (nl.item(0).getNodeType() == Node.ELEMENT_NODE) {
                        redirectToUserReg = nl.item(0).getTextContent();
                    }
                }
            }                           
            return new LoginResult(sessionId, regRequired, redirectToUserReg);
        } catch (Throwable e) {        
        	throw rethrow(e);
        }
    }

    private static boolean isHttps(String vServer) {
        return vServer.toLowerCase().startsWith("https");
    }

    /**
     * Turns a server error body into an Exception whose message is the body, with lines joined by
     * '\n', and whose cause is e. It returns normally only when there is no error stream, and the
     * caller then throws e itself. registerCustomer matches this message against "Not Unique
     * Email:".
     */
    private static void throwConnectionError(HttpURLConnection vConnection, Exception e) throws Exception {
        InputStream errorStream = vConnection.getErrorStream();
        // no error body available, the caller rethrows the original exception
        if (errorStream == null) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            sb.append('\n');
        }
        String errorString = sb.toString();
        // A close failure is ignored so the exception built from the body is still thrown.
        try {
            reader.close();
        } catch (IOException e1) {
        }
        throw new Exception(errorString, e);
    }

    /**
     * Returns the text of the first activationString element, or null if the reply has none.
     */
    private static String parseActivationString(String xml)
            throws IOException, ParserConfigurationException, SAXException {
        ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        DocumentBuilder db = newDocumentBuilderFactory().newDocumentBuilder();
        Document doc = db.parse(stream);
        NodeList nl = doc.getElementsByTagName("activationString");
        if (nl != null && nl.getLength() > 0) {
            for (int i = 0; i < nl.getLength(); i++) {
                if (nl.item(0).getNodeType() == Node.ELEMENT_NODE) {
                    return nl.item(0).getTextContent();
                }
            }
        }
        return null;
    }

    /**
     * The C2V goes inside CDATA so its own markup is carried as text under the attribute named
     * C2V.
     */
    private static String buildActivationRequest(String c2v) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                + "<activation xsi:noNamespaceSchemaLocation=\"License.xsd\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n"
                + "<activationInput>\n"
                + "<activationAttribute>\n"
                + "<attributeValue>\n"
                + "<![CDATA[" + c2v + "]]> \n"
                + "</attributeValue>\n"
                + "<attributeName>C2V</attributeName> \n"
                + " </activationAttribute>\n"
                + "<comments></comments> \n"
                + "</activationInput>\n"
                + "</activation>\n";

    }

    /**
     * Trims the key first, so "  " becomes "" and returns false without any request. A non-2xx
     * reply throws RegistrationCanceled instead of returning false. The method returns true only
     * when the reply held a sessionId.
     */
    boolean login(String productKey) {
    	_log.info("Logging in...");
        productKey = productKey.trim();
        if (productKey.equals("")) {
        	_log.error("Product key cannot be empty.");
            return false;
        }
        LoginResult loginResult = postLoginRequest(serverUrl, productKey);
        if (loginResult == null) {
            _log.error("Login failed. No login data returned from server.");
            return false;
        }
        // Overwritten even with null, so a failed login clears any earlier session.
        sessionId = loginResult.sessionId;
        
		if (sessionId != null) {
			if (loginResult.regRequired != null) {
				// Integer.parseInt throws NumberFormatException for a non-numeric value, and that
				// exception leaves login.
				registrationMode = Integer.parseInt(loginResult.regRequired);
			}
			if (loginResult.redirectToUserReg != null) {
				registrationPending = loginResult.redirectToUserReg;
			}
			_log.info("Logged in successfully.");
		}
		else {
			_log.error("Login failed. Session not created.");
		}

        return sessionId != null;
    }

    /**
     * For HTTPS it presets POST, the Accept header and an XML content type, and callers may
     * override them: sendCustomerInfo switches to PUT. A plain HTTP connection is returned with no
     * settings.
     */
    private HttpURLConnection openConnection(
            URL vURL,
            boolean https) throws IOException {

        if (!https) {
            return (HttpURLConnection) vURL.openConnection();
        } else {
            final HttpsURLConnection connection = (HttpsURLConnection)vURL.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", VERSION);
            connection.setRequestProperty("Content-type", "application/xml");
            return connection;
        }
    }

    /**
     * The Hasp object is built with 0L and does no login before update. Any non-zero error except
     * 65 ends in an exception carrying HaspErrors' message.
     */
    void applyLicense(String v2cData) {
        try {
            Hasp hasp = new Hasp(0L);
            hasp.update(v2cData);
            int lastError = hasp.getLastError();
            // Error 65 is reported in a dialog and treated as finished without an exception.
            if (lastError == 65) {
                Dialogs.showMessage("This license file was already applied on this machine.", "License");
                return;
            }
            if (lastError != 0) {
                // For error 19 only, the update is retried once with the v2c_content elements
                // removed.
                if (lastError == 19) {
                	_log.warn(HaspErrors.getErrorMessage(lastError) + ", will try workaround...");
                    // retry with the v2c_content nodes stripped
                    String data = stripV2cContent(v2cData);
                    if (data != null) {
                        hasp.update(data);
                        lastError = hasp.getLastError();
                        if (lastError == 0) {
                        	_log.info("And it worked.");
                            return;
                        }
                    }
                }
                // Carries the retry's error when a retry ran. It carries error 19's message when
                // stripping returned null.
                throw new Exception(HaspErrors.getErrorMessage(lastError));
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Removes every v2c_content element and reserializes the document. It returns null after
     * logging when parsing or serializing fails, so applyLicense then skips the retry.
     */
    private String stripV2cContent(String data) {
        try {
            Document doc = parseDocument(data);
            NodeList v2cNodes = doc.getElementsByTagName("v2c_content");
            // the node list is live, so remove from the end
            for (int i = v2cNodes.getLength() - 1; i >= 0; i--) {
                Node node  = v2cNodes.item(i);
                node.getParentNode().removeChild(node);
            }
            return serializeDocument(doc);
        } catch (Exception e) {
        	_log.warn("could not process V2C data.", e);
            return null;
        }
    }

    /**
     * Serializes the DOM with indentation, writing UTF-8 bytes into an in-memory buffer.
     */
    private String serializeDocument(Document doc) throws IOException, TransformerException {
        DOMSource domSource = new DOMSource(doc);

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
        StreamResult streamResult = new StreamResult(writer);

        TransformerFactory tf = TransformerFactory.newInstance();
        Transformer serializer = tf.newTransformer();
        serializer.setOutputProperty(OutputKeys.INDENT, "yes");
        serializer.transform(domSource, streamResult);
        // Closing flushes the writer's buffered characters into os; reading the bytes before this
        // could miss output.
        writer.close();

        return new String(os.toByteArray());
    }

    /**
     * Validation is turned off on top of the shared factory settings.
     */
    private Document parseDocument(String data)
            throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory dbf = newDocumentBuilderFactory();
        dbf.setValidating(false);
        DocumentBuilder db = dbf.newDocumentBuilder();

        Document doc = db.parse(new ByteArrayInputStream(data.getBytes()));
        return doc;
    }

    /**
     * Posts the product key as a form field, with a 60-second connect timeout. The reply body goes
     * to parseLoginResponse.
     */
    private LoginResult postLoginRequest(String baseUrl, String productKey) {
        try {
            final HttpClientBuilder clientBuilder = HttpClientBuilder.create();
            clientBuilder.setDefaultRequestConfig(RequestConfig.custom()
                    .setConnectTimeout(60 * 1000).build());

            HttpPost post = new HttpPost(baseUrl + '/' + loginPath);
            post.setHeader("Accept", VERSION);
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add(new BasicNameValuePair("productKey", productKey));
            UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(params);
            post.setEntity(postEntity);
            // Try-with-resources closes the client only after the response body has been read.
            try(CloseableHttpClient httpClient = clientBuilder.build()) {
                HttpResponse response = httpClient.execute(post);
                _log.debug("Login with product key: " + response.getStatusLine());
                // Any status outside 200–299 throws RegistrationCanceled with the error body. If
                // reading that body fails, the message ends with empty text.
                if (response.getStatusLine().getStatusCode() < 200 || response.getStatusLine().getStatusCode() > 299) {
                    String errorResponse = "";
                    try {
                        errorResponse = IOUtils.toString(response.getEntity().getContent(), Charset.forName("UTF-8"));
                    } catch (Exception e) {
                    }
                    throw new RegistrationCanceled("Could not login with product key.\n" + errorResponse);
                }

                String responseText = EntityUtils.toString(response.getEntity());
                _log.debug("Got response: " + responseText);
                return parseLoginResponse(responseText);
            }
        } catch (Throwable e) {
        	throw rethrow(e);
        }
    }

    /**
     * PUTs the customer XML with the session cookie and returns the HTTP status. Only the first
     * response line is read, for the debug log. Errors go through throwConnectionError, so a
     * server error body becomes the exception message.
     */
    public int sendCustomerInfo(String server, String sessionId, CustomerInfo customerInfo) 
    {
        URL url;
        try {
            // No separator is added, so server must end with '/', as registerCustomer's serverUrl
            // + "/" does.
            url = new URL(server + customerPath);
            BufferedReader rd = null;
            boolean https = isHttps(server);
            HttpURLConnection connection = null;
            String customerXml = customerInfo.getCustomerXml();
            OutputStream os = null;
            try {
                connection = openConnection(url, https);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("PUT");
                connection.setRequestProperty("Accept", VERSION);
                connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);

                os = connection.getOutputStream();
                os.write(customerXml.getBytes());
                os.flush();
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String response = rd.readLine();
                _log.debug(response);
              
                return connection.getResponseCode();
                
            } catch (Exception e) {
                if (connection != null) {
                    // If there is an error on the server side
                    throwConnectionError(connection, e);
                }
                throw e;
            } finally {
                if (os != null) {
                    os.close();
                }
                if (rd != null) {
                    rd.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * With a given Hasp it reads update info from that session; otherwise it queries the localhost
     * scope. Error 50 switches to a host fingerprint, and error 37 tries a single selected key.
     * Any error left after these steps throws.
     */
    String createC2V(String email, Hasp hasp) {
    	_log.info("Creating C2V data.");
        try {
            String c2v;
            if (hasp != null) {
                c2v = hasp.getSessionInfo("<haspformat format=\"updateinfo\"/>");
            } else {
                hasp = new Hasp(0L);
                c2v = hasp.getInfo(
                        haspScopeXml,
                        "<haspformat format=\"updateinfo\"/>",
                        email);
            }
            int lastError = hasp.getLastError();
            if (lastError == 50) {
            	_log.info("No Sentinel Key was found, trying to create machine fingerprint.");
                // this is in case we didn't find any Sentinel Keys on the system.
                c2v = hasp.getInfo(
                        haspScopeXml,
                        "<haspformat format=\"host_fingerprint\"/>",
                        email);
                lastError = hasp.getLastError();
            } else if (lastError == 37) {
            	_log.info("More than one Sentinel Key was found, selecting single one.");
            	Hasp singleHasp = findSingleHasp(email);
            	if (singleHasp != null) {
            		c2v = singleHasp.getSessionInfo("<haspformat format=\"updateinfo\"/>");
            		lastError = singleHasp.getLastError();
            	}
            }
            if (lastError != 0) {
                throw new Exception(HaspErrors.getErrorMessage(lastError));
            }
            _log.info("C2V data retrieved.");
            return c2v;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

	/**
	 * Lists features with their key ids, picks one key id with findHaspIdInFeatures and logs in to
	 * a scope naming only that key. It returns the logged-in Hasp, or null when the query, parse
	 * or login fails.
	 */
	private Hasp findSingleHasp(String email) {
		String scopeXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
			"<haspscope>" +
			"    <license_manager hostname=\"localhost\" />" + 
			"    <vendor id=\"VENDOR_ID\"/>" +
			"</haspscope>";
        String formatXml =
        		"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + 
        		"<haspformat root=\"hasp_info\">" +
        		"    <feature>" +
        		"        <attribute name=\"id\" />" +
        		"                <hasp>" +
        		"          <attribute name=\"id\" />" +
        		"        </hasp>" + 
        		"    </feature>" +
        		"</haspformat>";
        Hasp hasp = new Hasp(0L);
        String info = hasp.getInfo(
                scopeXml,
                formatXml,
                email);
        Hasp resultHasp = null;
        // A failed info query skips parsing and returns null.
        if (hasp.getLastError() == 0) {
			try {
				String haspId = findHaspIdInFeatures(info);
				if (haspId != null) {
					String loginXml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
							+ " <haspscope>"
							+ "    <hasp id=\"" + haspId + "\" /> " + "</haspscope>";
					hasp = new Hasp(0L);
					hasp.loginScope(loginXml, email);
					if (0 == hasp.getLastError()) {
						resultHasp = hasp;
					}
				}
			} catch (Exception e) {
				return null;
			}
        }
		return resultHasp;
	}
	
	/**
	 * Returns the key id under the first feature whose id equals rtFeatureId. If none matches, it
	 * returns the key id under the first feature equal to featureId, or null. Example: features
	 * [featureId on key A, rtFeatureId on key B] give B, because a runtime match returns at once
	 * while the plain match is only remembered.
	 */
	private String findHaspIdInFeatures(String info) throws IOException, ParserConfigurationException, SAXException {
	    DocumentBuilderFactory dbf = newDocumentBuilderFactory();
	    dbf.setValidating(false);
	    DocumentBuilder db = dbf.newDocumentBuilder();
	
	    Document doc = db.parse(new ByteArrayInputStream(info.getBytes()));
	    
	    NodeList nl = doc.getElementsByTagName("feature");
	    long feature = SentinelLicenseMgr.featureId;
	    long rtfeature = SentinelLicenseMgr.rtFeatureId;
	    String featureId = null;
	    for (int i = 0; i < nl.getLength(); i++) {
			Element feat = (Element) nl.item(i);
			// Integer.parseInt throws on a missing or non-numeric id; the int is then compared
			// with the long ids.
			int currentFeatId = Integer.parseInt(feat.getAttribute("id"));
			if (currentFeatId == rtfeature) {
				return ((Element)feat.getElementsByTagName("hasp").item(0)).getAttribute("id");
			}
			if (currentFeatId == feature && featureId == null) {
				featureId = ((Element)feat.getElementsByTagName("hasp").item(0)).getAttribute("id");
			}
	    }
	    return featureId;
	}

    /**
     * Needs a prior login, since the session cookie comes from sessionId. It posts the activation
     * XML through the HTTPS branch of openConnection and returns the activationString text from
     * the reply.
     */
    String activateProductKey(String c2v, String productKey) throws Exception {
        String activationRequest = buildActivationRequest(c2v);
        URL url;

        // The product key is placed into the path as given.
        url = new URL(serverUrl + '/' + "ems/v21/ws/productKey/" + productKey + "/activation.ws");
        BufferedReader rd = null;
        OutputStream os = null;
        boolean https = isHttps(serverUrl);
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, https);
            connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
            os = connection.getOutputStream();
            os.write(activationRequest.getBytes());
            os.flush();
            rd = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }

            // getInputStream throws for error statuses, so this check is reached only for other
            // non-200 codes, such as 201, that still return a body.
            if (connection.getResponseCode() != 200) {
                throw new Exception("server returned error code " + connection.getResponseCode() + ", " + sb.toString());
            }
            return parseActivationString(sb.toString());
        } catch (Exception e) {
            if (connection != null) {
                // If there is an error on the server side
                throwConnectionError(connection, e);
            }
            throw e;
        } finally {
            if (os != null) {
                os.close();
            }
            if (rd != null) {
                rd.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

	/**
	 * Runs only while the login reply flagged registration as pending. Sufficient info means
	 * email, first and last name are all non-empty.
	 */
	public void registerCustomer(CustomerInfo customerInfo) {
		boolean sufficientInfo;
		if (!registrationPending.equalsIgnoreCase("true")) {
			_log.info("Customer registration was already performed.");
			return;
		}

		sufficientInfo = !customerInfo.getEmail().isEmpty() && !customerInfo.getFirstName().isEmpty() && !customerInfo.getLastName().isEmpty();
		// Mode 3 without full info throws. Mode 3, or mode 2 with full info, sends the data. Mode
		// 2 with an empty email falls to "not needed".
		if (registrationMode == regModeRequired && !sufficientInfo && registrationPending.equalsIgnoreCase("true")) {
			throw new RuntimeException("Customer registration is required but no sufficient information was given.");
		} else if (registrationMode == regModeRequired || (registrationMode == regModeOptional && sufficientInfo)) {
			int responseCode;

			try {
				responseCode = sendCustomerInfo(serverUrl + "/", sessionId, customerInfo);

				// This RuntimeException is caught below and rethrown as RegistrationCanceled.
				if (responseCode != customerCreatedStatus) {
					throw new RuntimeException("Failed registering customer - server returned " + responseCode);
				}
				 _log.info("Customer registration performed successfully.");
					
			} catch (Exception e) {
				_log.error("Error : " + e.getMessage(), e);
				// The prefix comes from the server error body that throwConnectionError placed in
				// the message. If the user agrees, the key is linked to the email instead of
				// failing.
				if (e.getMessage() != null && e.getMessage().startsWith("Not Unique Email:")) {
					boolean wantToRegisterKeyWithEmail = Dialogs.confirm(
							"The email you supplied is already registered for another key.\n" + 
							"Would you like to register this key under the same email?", 
							"Non-unique email");
					if (wantToRegisterKeyWithEmail) {
						registerKeyByEmail(customerInfo);
						return;
					}
				}
				throw new RegistrationCanceled(e.getMessage(), e);
			}
		} else {
			_log.info("Customer registration is not needed.");
		}
	}

	/**
	 * Fetches the key's XML, adds a customerEmail element and posts the edited XML back to the
	 * same URL with the session cookie. Any status above 299 on either request throws.
	 */
	private void registerKeyByEmail(CustomerInfo customerInfo) {
		String url = serverUrl + "/" + "ems/v21/ws/productKey/" + customerInfo.getProductKey() + ".ws";
		HttpGet get = new HttpGet(url);
		get.addHeader("Cookie", "JSESSIONID=" + sessionId);
		try(CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			HttpResponse response = httpClient.execute(get);
			if (response.getStatusLine().getStatusCode() > 299) {
				throw new RuntimeException("could not get key data: " + response.getStatusLine().getReasonPhrase());
			}
			String nodeToAdd = "<customerEmail>" + customerInfo.getEmail() + "</customerEmail>";
			String xmlText = IOUtils.toString(response.getEntity().getContent(), Charset.forName("UTF-8"));
			// replace inserts the element after every "</entitlementId>"; if none is present, the
			// XML is posted unchanged.
			xmlText = xmlText.replace("</entitlementId>", "</entitlementId>" + nodeToAdd);
			
			HttpPost post = new HttpPost(url);
			StringEntity entity = new StringEntity(xmlText);
			post.setEntity(entity);
			post.addHeader("Cookie", "JSESSIONID=" + sessionId);
			response = httpClient.execute(post);
			if (response.getStatusLine().getStatusCode() > 299) {
				throw new RuntimeException("could not get key data: " + response.getStatusLine().getReasonPhrase());
			}

			
		}catch(IOException e) {
			_log.error("Could not register license key by email", e);
			throw new RuntimeException("Could not register license key by email", e);
		}
	}

    // rethrows any throwable unchanged, without wrapping checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. Call sites write
        // "throw rethrow(e)" so the compiler treats that path as ending.
        throw (T) thrown;
    }
}
