/*
 * Shared helpers: one unwraps FacesWrapper chains to find an inner object of a given class, and
 * the other lays out a DOM document and writes it as a PDF with ITextRenderer.
 */
package com.talvetec.pdf_renderkit;

import com.lowagie.text.DocumentException;

import java.io.IOException;
import java.io.OutputStream;

import javax.faces.FacesWrapper;

import org.w3c.dom.Document;
import org.xhtmlrenderer.pdf.ITextRenderer;

public class PrintUtils
{	
	/**
	 * Returns the first object in the getWrapped chain that is an instance of targetClass; it
	 * returns null once it reaches an object that is neither that class nor a wrapper, or when a
	 * wrapper yields null.
	 */
	public static <S, T extends S> T unwrap(S instance, Class<T> targetClass)
	{
		do
		{
			if (targetClass.isInstance(instance))
			{
				return (T) instance;
			}
			
			if (instance instanceof FacesWrapper)
			{
				instance = (S) ((FacesWrapper<?>) instance).getWrapped();
			}
			else
			{
				return null;
			}
		}
		while (instance != null);

		return null;
    }
	
	public static void render(Document document, String baseURL, OutputStream outputStream) throws IOException
	{
		try
		{
			ITextRenderer renderer = new ITextRenderer();
			// The base URL resolves relative references in the document; layout must run before
			// createPDF, and a DocumentException is rethrown as an IOException.
			renderer.setDocument(document, baseURL);
			renderer.layout();
			renderer.createPDF(outputStream);
		}
		catch (DocumentException e)
		{
			throw new IOException("Error rendering document", e);
		}
	}
}
