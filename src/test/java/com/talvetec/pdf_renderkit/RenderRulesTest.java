/*
 * Unit tests for the DOM that DocumentWriter assembles from the calls Facelets makes while
 * rendering, and for PrintUtils.unwrap, which finds a writer of a given class behind
 * ResponseWriterWrapper layers. No server runs; each DocumentWriter is given a StringWriter and
 * the PDF content type.
 */
package com.talvetec.pdf_renderkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.io.StringWriter;

import javax.faces.context.ResponseWriter;
import javax.faces.context.ResponseWriterWrapper;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

import com.sun.faces.renderkit.html_basic.HtmlResponseWriter;

/** The rules that a PDF view rests on: the DOM that DocumentWriter builds, and finding it behind wrappers. */
public class RenderRulesTest
{
	/**
	 * Adds one ResponseWriterWrapper layer, which passes calls on to the given writer, so unwrap
	 * has to look through getWrapped to find it.
	 */
	private static ResponseWriter wrap(final ResponseWriter writer)
	{
		return new ResponseWriterWrapper()
		{
			@Override
			public ResponseWriter getWrapped()
			{
				return writer;
			}
		};
	}

	@Test
	public void documentWriterBuildsDomFromFaceletsCalls() throws IOException
	{
		DocumentWriter writer = new DocumentWriter(new StringWriter(), PdfRenderKit.CONTENT_TYPE);
		// The XML declaration becomes a processing instruction, while the DOCTYPE and the bare
		// content type string written next add no node, leaving two top-level children.
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.write("<!DOCTYPE html>");
		writer.write(PdfRenderKit.CONTENT_TYPE);
		writer.startElement("html", null);
		writer.writeAttribute("lang", "en", null);
		writer.startElement("body", null);
		writer.writeText("Hello", null);
		writer.writeComment("note");
		// The state marker is dropped, so the body holds three nodes: the text Hello, the comment
		// and the text world.
		writer.write("~com.sun.faces.saveStateFieldMarker~");
		writer.write(" world");
		writer.endElement("body");
		writer.endElement("html");

		Document document = writer.getDocument();
		NodeList top = document.getChildNodes();
		assertEquals(2, top.getLength());
		ProcessingInstruction declaration = (ProcessingInstruction) top.item(0);
		assertEquals("xml", declaration.getTarget());
		// The data holds only what lies between the target and the closing question mark.
		assertEquals("version=\"1.0\" encoding=\"UTF-8\"", declaration.getData());
		Element html = document.getDocumentElement();
		assertEquals("en", html.getAttribute("lang"));
		Element body = (Element) html.getFirstChild();
		assertEquals("body", body.getNodeName());
		assertEquals(3, body.getChildNodes().getLength());
		assertEquals("note", body.getChildNodes().item(1).getNodeValue());
		// getTextContent leaves out the comment, so the two text nodes read Hello world.
		assertEquals("Hello world", body.getTextContent());
	}

	@Test(expected = IllegalArgumentException.class)
	public void documentWriterRefusesMismatchedEndElement() throws IOException
	{
		DocumentWriter writer = new DocumentWriter(new StringWriter(), PdfRenderKit.CONTENT_TYPE);
		writer.startElement("div", null);
		// An end tag that does not match the open element must throw IllegalArgumentException.
		writer.endElement("span");
	}

	@Test
	public void unwrapFindsDocumentWriterBehindWrapperOrNull()
	{
		DocumentWriter writer = new DocumentWriter(new StringWriter(), PdfRenderKit.CONTENT_TYPE);
		assertSame(writer, PrintUtils.unwrap(wrap(writer), DocumentWriter.class));
		ResponseWriter html = new HtmlResponseWriter(new StringWriter(), "text/html", "UTF-8");
		// An HTML writer behind the wrapper has no DocumentWriter in its chain, so unwrap yields
		// null.
		assertNull(PrintUtils.unwrap(wrap(html), DocumentWriter.class));
	}
}
