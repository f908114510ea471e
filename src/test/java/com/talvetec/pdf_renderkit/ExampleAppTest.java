/*
 * Starts the example web application once for the class in an embedded Jetty on a free port, then
 * requests its pages over HTTP and checks the answers. PDF views are read back with a PDF text
 * extractor and checked for their text, content type and inline disposition, while the plain view
 * must come back as HTML. Every request goes through get, which insists on status 200, and root is
 * only known after start has run.
 */
package com.talvetec.pdf_renderkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** The example web application in a real Jetty with Mojarra, requested over HTTP. */
public class ExampleAppTest
{
	/**
	 * Shared by all tests; created in start and stopped in stop.
	 */
	private static Server server;
	private static String root;

	@BeforeClass
	public static void start() throws Exception
	{
		// Port 0 lets the system pick a free port, so the real port is read back from the
		// connector after start.
		server = new Server(0);
		// Serves the directory named example at the context root.
		server.setHandler(new WebAppContext("example", "/"));
		server.start();
		// Ends with a slash, so paths such as report.xhtml are appended without a leading one.
		root = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	private static HttpURLConnection get(String path) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(root + path).openConnection();
		// getResponseCode sends the request, so any status other than 200 fails the calling test
		// here.
		assertEquals(200, connection.getResponseCode());
		return connection;
	}

	private static byte[] body(HttpURLConnection connection) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream())
		{
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;)
			{
				out.write(buffer, 0, n);
			}
		}
		return out.toByteArray();
	}

	private static String pdfText(String path) throws IOException
	{
		HttpURLConnection connection = get(path);
		// A prefix match, since the header may carry parameters after the media type.
		assertTrue(connection.getContentType().startsWith("application/pdf"));
		assertEquals("inline; filename=report.pdf", connection.getHeaderField("Content-Disposition"));
		// Only the first page's text is returned, so checks on later pages would need another
		// call.
		return new PdfTextExtractor(new PdfReader(body(connection))).getTextFromPage(1);
	}

	@Test
	public void pdfViewComesBackAsPdfWithItsTextAndJsfOutput() throws IOException
	{
		String text = pdfText("report.xhtml");
		assertTrue(text, text.contains("Prepared for Talvetec customers"));
		assertTrue(text, text.contains("Item Alpha") && text.contains("Item Beta") && text.contains("Item Gamma"));
		// style.css beside the page, resolved against the request URL; the page has no XML declaration
		assertTrue(text, text.contains("QUARTERLY REPORT"));
	}

	@Test
	public void baseUrlParameterResolvesRelativeResourcesUnlessEmptyOrOnAnotherServer() throws IOException
	{
		// A base pointing at the missing folder on this server finds no style.css, so the heading
		// keeps its mixed case.
		String elsewhere = pdfText("report.xhtml?print.pdf.baseURL=" + root + "missing/");
		assertTrue(elsewhere, elsewhere.contains("Quarterly report"));
		// A base on another server is not used, so style.css still resolves against the request
		// URL; the empty value below gets the same result.
		String otherServer = pdfText("report.xhtml?print.pdf.baseURL=http://localhost:1/");
		assertTrue(otherServer, otherServer.contains("QUARTERLY REPORT"));
		String empty = pdfText("report.xhtml?print.pdf.baseURL=");
		assertTrue(empty, empty.contains("QUARTERLY REPORT"));
	}

	@Test
	public void htmlViewIsLeftAlone() throws IOException
	{
		HttpURLConnection connection = get("plain.xhtml");
		assertTrue(connection.getContentType().startsWith("text/html"));
		String html = new String(body(connection), "UTF-8");
		// Both the literal heading and the Sum line must appear in the HTML body.
		assertTrue(html, html.contains("<h1>Plain page</h1>") && html.contains("Sum: 3"));
	}
}
