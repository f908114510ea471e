package com.talvetec.pdf_renderkit;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Stands in for the servlet response while a PDF view renders: JSF writes to a writer of its own,
 * so the wrapped response's output stream stays free for the PDF.
 */
public class DocumentResponse extends HttpServletResponseWrapper
{
	/**
	 * A fresh writer per response: what JSF prints goes into this in-memory buffer and never
	 * reaches the client.
	 */
	private PrintWriter writer = new PrintWriter(new StringWriter());

	public DocumentResponse(Object response)
	{
		// Throws ClassCastException unless the argument is an HttpServletResponse.
		super((HttpServletResponse) response);
	}

	@Override
	public PrintWriter getWriter()
	{
		return writer;
	}
}
