package com.torlelin.cloudagent.api;

import com.torlelin.cloudagent.api.wp.WPDevicesService;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.support.RemoteInvocation;

/**
 * Builds the clients of the services that a device host agent exposes. Each service is reached
 * with the HTTP invoker protocol at http(s)://host:port[path]/remoting/&lt;service name&gt;, where
 * path is the optional "/agent-n" part of an agent address. Every client holds its own connection
 * pool, which closeClient releases. Ports behind the agent are reached through its forwarder: a
 * socket to the agent port that first names the target port (see configureForwarderSocket).
 */
@SuppressWarnings("deprecation")
public class AgentManagementClientFactory {

	private static final Logger _log = Logger.getLogger(AgentManagementClientFactory.class);

	/** Read timeout of the clients whose caller names none. */
	private static final int DEFAULT_TIMEOUT = 30000;
	private static final int CONNECT_TIMEOUT = 10000;
	private static final String SERIALIZED_OBJECT = "application/x-java-serialized-object";

	public static AgentManagementService create(String host, int port) {
		return create(host, port, "", DEFAULT_TIMEOUT, false);
	}

	public static AgentManagementService create(String host, int port, boolean secured) {
		return create(host, port, "", 0, secured);
	}

	public static AgentManagementService create(String host, int port, int timeout, boolean secured) {
		return create(host, port, "", timeout, secured);
	}

	public static AgentManagementService create(String host, int port, String path, boolean secured) {
		return create(host, port, path, 0, secured);
	}

	public static AgentManagementService create(String host, int port, String path, int timeout, boolean secured) {
		return createClient(AgentManagementService.class, host, port, path, timeout, secured);
	}

	public static IosDevicesService createIosService(String host, int port, int timeout) {
		return createIosService(host, port, "", timeout, false);
	}

	public static IosDevicesService createIosService(String host, int port, int timeout, boolean secured) {
		return createIosService(host, port, "", timeout, secured);
	}

	/**
	 * agentPath is the agent part of the address ("/agent-n"), as the device info names it.
	 */
	public static IosDevicesService createIosService(String host, int port, int timeout, String agentPath) {
		return createIosService(host, port, agentPath, timeout, false);
	}

	public static IosDevicesService createIosService(String host, int port, String path, int timeout, boolean secured) {
		return createClient(IosDevicesService.class, host, port, path, timeout, secured);
	}

	public static IosAutomationService createIosAutomationService(String host, int port, String path, int timeout,
			boolean secured) {
		return createClient(IosAutomationService.class, host, port, path, timeout, secured);
	}

	public static AndroidDevicesService createAndroidService(String host, int port, int timeout, boolean secured) {
		return createAndroidService(host, port, "", timeout, secured);
	}

	public static AndroidDevicesService createAndroidService(String host, int port, String path, int timeout,
			boolean secured) {
		return createClient(AndroidDevicesService.class, host, port, path, timeout, secured);
	}

	public static AndroidMinicapService createMinicap(String host, int port, int timeout, boolean secured) {
		return createMinicap(host, port, "", timeout, secured);
	}

	public static AndroidMinicapService createMinicap(String host, int port, String path, int timeout, boolean secured) {
		return createClient(AndroidMinicapService.class, host, port, path, timeout, secured);
	}

	public static WPDevicesService createWPService(String host, int port, int timeout) {
		return createClient(WPDevicesService.class, host, port, "", timeout, false);
	}

	/**
	 * A timeout of 0 waits without limit. The client is released by closeClient.
	 */
	public static <T> T createClient(Class<T> type, String host, int port, String path, int timeout, boolean secured) {
		return createRemoteClient(type, baseUrl(host, port, path, secured), CONNECT_TIMEOUT, timeout, secured, null);
	}

	/**
	 * The returned object implements the service interface and Closeable; close releases the HTTP
	 * connections. The interceptor, when given, sees every request (credentials for instance).
	 */
	public static <T> T createRemoteClient(Class<T> type, String baseUrl, int connectTimeout, int timeout,
			boolean secured, HttpRequestInterceptor interceptor) {
		HttpClientBuilder builder = secured
				? HttpClients.custom().setSSLContext(GlobalTrustConf.instance().getSslContext())
				: HttpClientBuilder.create();
		builder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(connectTimeout)
				.setSocketTimeout(timeout).build());
		builder.setMaxConnPerRoute(20).setMaxConnTotal(20);
		if (interceptor != null) {
			builder.addInterceptorLast(interceptor);
		}
		configureProxySettings(builder);
		CloseableHttpClient httpClient = builder.build();

		String serviceUrl = baseUrl + "/remoting/" + type.getSimpleName();
		HttpComponentsHttpInvokerRequestExecutor executor = new HttpComponentsHttpInvokerRequestExecutor(httpClient);
		executor.setConnectTimeout(connectTimeout);
		executor.setReadTimeout(timeout);
		HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
		factory.setServiceInterface(type);
		factory.setServiceUrl(serviceUrl);
		factory.setHttpInvokerRequestExecutor(executor);
		factory.afterPropertiesSet();

		RemoteClient handler = new RemoteClient(factory.getObject(), httpClient, serviceUrl);
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type, Closeable.class },
				handler));
	}

	/**
	 * Releases the connections of a client made here; anything else, and null, is ignored.
	 */
	public static void closeClient(Object client) {
		if (client instanceof Closeable) {
			try {
				((Closeable) client).close();
			} catch (Exception e) {
				_log.debug("Could not close agent client", e);
			}
		}
	}

	public static SocketFactory getRemoteAgentSocketFactory(String host, int port, String path, boolean secured) {
		return new AgentTargetedSocketFactory(host, port, secured, path);
	}

	/**
	 * A socket to the agent forwarder at host:remotePort, already aimed at the agent side port.
	 */
	public static Socket createForwarderSocket(String host, int remotePort, int port, boolean secured)
			throws IOException {
		return new AgentTargetedSocketFactory(host, remotePort, secured).createSocket(host, port);
	}

	public static Socket createForwarderSocket(String host, int remotePort, String path, int port, boolean secured)
			throws IOException {
		return new AgentTargetedSocketFactory(host, remotePort, secured, path).createSocket(host, port);
	}

	/**
	 * Aims a socket connected to the agent forwarder at the agent side port.
	 */
	public static void configureForwarderSocket(Socket socket, int port) throws IOException {
		configureForwarderSocket(socket, port, null);
	}

	/**
	 * The forwarder reads one ASCII line before it relays: "FORWARD &lt;port&gt;", followed by
	 * " &lt;target&gt;" when the connection is meant for a given agent or device.
	 */
	static void configureForwarderSocket(Socket socket, int port, String target) throws IOException {
		StringBuilder header = new StringBuilder("FORWARD ").append(port);
		if (target != null && !target.isEmpty()) {
			header.append(' ').append(target);
		}
		header.append("\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(header.toString().getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	/**
	 * Applies the proxy named by the system properties http.proxyHost and http.proxyPort (8080 when
	 * unset), with http.proxyUser and http.proxyPassword as its credentials when both are set.
	 */
	public static void configureProxySettings(HttpClientBuilder builder) {
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost == null || proxyHost.trim().isEmpty()) {
			return;
		}
		HttpHost proxy = new HttpHost(proxyHost.trim(), Integer.getInteger("http.proxyPort", 8080));
		builder.setProxy(proxy);
		String user = System.getProperty("http.proxyUser");
		String password = System.getProperty("http.proxyPassword");
		if (user != null && password != null) {
			BasicCredentialsProvider credentials = new BasicCredentialsProvider();
			credentials.setCredentials(new AuthScope(proxy), new UsernamePasswordCredentials(user, password));
			builder.setDefaultCredentialsProvider(credentials);
		}
	}

	static String baseUrl(String host, int port, String path, boolean secured) {
		String p = path == null ? "" : path.trim();
		if (!p.isEmpty() && !p.startsWith("/")) {
			p = "/" + p;
		}
		while (p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return (secured ? "https://" : "http://") + host + ":" + port + p;
	}

	/**
	 * Hands calls to the HTTP invoker proxy. A method returning an InputStream gets the response
	 * body of its invocation as it arrives, so the agent can stream to it.
	 */
	private static final class RemoteClient implements InvocationHandler {
		private final Object service;
		private final CloseableHttpClient httpClient;
		private final String serviceUrl;

		RemoteClient(Object service, CloseableHttpClient httpClient, String serviceUrl) {
			this.service = service;
			this.httpClient = httpClient;
			this.serviceUrl = serviceUrl;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "RemoteClient[" + serviceUrl + "]";
				}
			}
			if (method.getDeclaringClass() == Closeable.class || method.getDeclaringClass() == AutoCloseable.class) {
				httpClient.close();
				return null;
			}
			if (method.getReturnType() == InputStream.class) {
				return openStream(method, args);
			}
			try {
				return method.invoke(service, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		private InputStream openStream(Method method, Object[] args) {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
					out.writeObject(new RemoteInvocation(method.getName(), method.getParameterTypes(),
							args == null ? new Object[0] : args));
				}
				HttpPost post = new HttpPost(serviceUrl);
				post.setEntity(new ByteArrayEntity(bytes.toByteArray(), ContentType.create(SERIALIZED_OBJECT)));
				HttpResponse response = httpClient.execute(post);
				int status = response.getStatusLine().getStatusCode();
				if (status >= 300) {
					EntityUtils.consumeQuietly(response.getEntity());
					throw new RemoteAccessException("Could not open stream " + method.getName() + " at " + serviceUrl
							+ ": status code = " + status);
				}
				return response.getEntity().getContent();
			} catch (IOException e) {
				throw new RemoteAccessException("Could not open stream " + method.getName() + " at " + serviceUrl, e);
			}
		}
	}
}
