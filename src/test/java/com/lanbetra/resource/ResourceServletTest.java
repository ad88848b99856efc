/*
 * Starts an embedded Jetty web app over a temporary folder and checks, through real HTTP requests,
 * how ResourceServlet chooses the file, content type and caching headers. The folder, server and
 * web app are static state that start builds once before any test and stop shuts down after all of
 * them. Each test opens a connection with request and reads it with body, which first requires
 * status 200.
 */
package com.lanbetra.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceServletTest
{
	@ClassRule
	public static TemporaryFolder base = new TemporaryFolder();
	
	/**
	 * Holds a zero byte, bytes above 0x7F and line-feed and carriage-return values, which any text
	 * conversion would change; the first test compares them exactly.
	 */
	private static final byte[] GIF = { 'G', 'I', 'F', '8', '9', 'a', 0, (byte) 0x80, (byte) 0xFF, 10, 13 };
	
	private static Server server;
	private static WebAppContext webapp;
	
	// The shipped web.xml registers /resource; /init and *.txt are added here beside it.
	@BeforeClass
	public static void start() throws Exception
	{
		write("images/a.gif", GIF);
		write("hi.txt", "hello".getBytes());
		write("hi there.txt", "spaced".getBytes());
		write("META-INF/secret.txt", "secret".getBytes());
		// The shipped web.xml is read relative to the working directory, so the tests must run
		// from the project root.
		write("WEB-INF/web.xml", Files.readAllBytes(Paths.get("src/main/webapp/WEB-INF/web.xml")));
		
		webapp = new WebAppContext(base.getRoot().getPath(), "/");
		ServletHolder holder = webapp.addServlet(ResourceServlet.class, "/init");
		// These init parameters point at a file that the query-path route refuses;
		// initParamsWinOverTheQuery expects them to override the query's values.
		holder.setInitParameter("path", "/META-INF/secret.txt");
		holder.setInitParameter("type", "text/css");
		holder.setInitParameter("expires", "60");
		// With this mapping, /hi.txt reaches the servlet without any path parameter.
		webapp.addServlet(ResourceServlet.class, "*.txt");
		
		// Port 0 lets the system pick a free port; request reads the actual port back from the
		// first connector.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		server.setHandler(webapp);
		server.start();
	}
	
	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}
	
	@Test
	public void servesTheQueryPathByteForByte() throws Exception
	{
		HttpURLConnection connection = request("GET", "/resource?path=/images/a.gif");
		assertArrayEquals(GIF, body(connection));
		assertEquals("image/gif", connection.getContentType());
		
		connection = request("POST", "/resource?path=/hi.txt");
		assertEquals("hello", new String(body(connection)));
		assertEquals("text/plain", connection.getContentType());
	}
	
	@Test
	public void typeSetsTheContentType() throws Exception
	{
		assertEquals("text/html", request("GET", "/resource?path=/hi.txt&type=text/html").getContentType());
	}
	
	@Test
	public void expiresSetsCachingHeaders() throws Exception
	{
		HttpURLConnection connection = request("GET", "/resource?path=/hi.txt&expires=3600");
		body(connection);
		assertEquals("max-age=3600", connection.getHeaderField("Cache-Control"));
		// An expiry of 3600 seconds should land the Expires date about 3,600,000 ms ahead; the
		// range leaves ten seconds for request time and the header's whole-second precision.
		long ahead = connection.getHeaderFieldDate("Expires", 0) - System.currentTimeMillis();
		assertTrue(ahead > 3590000 && ahead <= 3600000);
		
		// A non-numeric value and zero both leave out the two caching headers.
		for (String expires : new String[] { "soon", "0" })
		{
			connection = request("GET", "/resource?path=/hi.txt&expires=" + expires);
			assertNull(connection.getHeaderField("Cache-Control"));
			assertNull(connection.getHeaderField("Expires"));
		}
	}
	
	@Test
	public void decodesTheQuery() throws Exception
	{
		assertEquals("hello", new String(body(request("GET", "/resource?path=%2Fhi.txt"))));
		// A '+' in the query decodes to a space, reaching "hi there.txt".
		assertEquals("spaced", new String(body(request("GET", "/resource?path=/hi+there.txt"))));
	}
	
	@Test
	public void refusesPrivateQueryPaths() throws Exception
	{
		// The last entry is fully percent-encoded, so the refusal must apply to the decoded path.
		String[] paths = { "/WEB-INF/web.xml", "/META-INF/secret.txt", "/images/../hi.txt", "%2Fimages%2F%2E%2E%2Fhi.txt" };
		
		// The servlet context itself hands out each of them; only the servlet's check refuses them.
		for (String path : paths)
		{
			// Decodes by hand so that the context lookup sees the same path the servlet gets.
			String decoded = path.replace("%2F", "/").replace("%2E", ".");
			assertNotNull(path, webapp.getServletContext().getResourceAsStream(decoded));
			assertEquals(path, 404, request("GET", "/resource?path=" + path).getResponseCode());
		}
	}
	
	@Test
	public void initParamsWinOverTheQuery() throws Exception
	{
		HttpURLConnection connection = request("GET", "/init?path=/hi.txt&type=text/plain&expires=5");
		assertEquals("secret", new String(body(connection)));
		assertEquals("text/css", connection.getContentType());
		assertEquals("max-age=60", connection.getHeaderField("Cache-Control"));
	}
	
	@Test
	public void servesTheServletPathWithoutAPath() throws Exception
	{
		assertEquals("hello", new String(body(request("GET", "/hi.txt"))));
	}
	
	@Test
	public void missingFileIsNotFound() throws Exception
	{
		assertEquals(404, request("GET", "/resource?path=/nothing.gif").getResponseCode());
	}
	
	private static void write(String name, byte[] content) throws IOException
	{
		File file = new File(base.getRoot(), name);
		// Creates folders such as images and META-INF; for top-level files the parent is the root,
		// which already exists.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}
	
	private static HttpURLConnection request(String method, String uri) throws IOException
	{
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + uri).openConnection();
		connection.setRequestMethod(method);
		return connection;
	}
	
	private static byte[] body(HttpURLConnection connection) throws IOException
	{
		// Because this asserts 200, tests that expect 404 call getResponseCode directly instead.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream())
		{
			return IO.readBytes(in);
		}
	}
}
