/*
 * RenderKitFactory decorator that, when constructed, registers a PdfRenderKit under the id "PDF"
 * in the wrapped factory. Every later call is passed straight through to that factory.
 */
package com.talvetec.pdf_renderkit;

import java.util.Iterator;

import javax.faces.context.FacesContext;
import javax.faces.render.RenderKit;
import javax.faces.render.RenderKitFactory;

public class PrintRenderKitFactory extends RenderKitFactory
{
	private RenderKitFactory wrapped;

	public PrintRenderKitFactory(RenderKitFactory wrapped)
	{
		this.wrapped = wrapped;

		// The PDF kit wraps the HTML basic kit found through the current FacesContext, so it
		// reuses the HTML renderers and only swaps the response writer.
		RenderKit renderKit = wrapped.getRenderKit(FacesContext.getCurrentInstance(), RenderKitFactory.HTML_BASIC_RENDER_KIT);
		wrapped.addRenderKit(PdfRenderKit.NAME, new PdfRenderKit(renderKit));
	}

	@Override
	public RenderKitFactory getWrapped()
	{
		return wrapped;
	}

	@Override
	public void addRenderKit(String renderKitId, RenderKit renderKit)
	{
		wrapped.addRenderKit(renderKitId, renderKit);
	}

	@Override
	public RenderKit getRenderKit(FacesContext context, String renderKitId)
	{
		return wrapped.getRenderKit(context, renderKitId);
	}

	@Override
	public Iterator<String> getRenderKitIds()
	{
		return wrapped.getRenderKitIds();
	}
}
