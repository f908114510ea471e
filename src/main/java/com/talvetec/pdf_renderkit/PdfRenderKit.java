/*
 * Render kit registered under the id "PDF" that delegates everything to the wrapped kit except
 * response writers, which collect the page into a DOM for later PDF conversion.
 */
package com.talvetec.pdf_renderkit;

import java.io.Writer;

import javax.faces.context.ResponseWriter;
import javax.faces.render.RenderKit;
import javax.faces.render.RenderKitWrapper;

public class PdfRenderKit extends RenderKitWrapper
{
	public static final String NAME = "PDF";
	public static final String CONTENT_TYPE = "application/pdf";
	public static final String FILE_EXTENSION = ".pdf";

	private RenderKit wrapped;

	public PdfRenderKit(RenderKit wrapped)
	{
		this.wrapped = wrapped;
	}

	@Override
    public RenderKit getWrapped()
    {
        return wrapped;
    }
	
	@Override
	public ResponseWriter createResponseWriter(Writer writer, String contentTypeList, String characterEncoding)
	{
		// The requested content types and encoding are ignored; the writer always reports
		// application/pdf.
		return new DocumentWriter(writer, CONTENT_TYPE);
	}
}
