/*
 * Turns the render-response output of views that use the PDF render kit into a PDF response.
 * Before rendering, it subscribes to PreRenderViewEvent; when a view with render kit id "PDF" is
 * about to render, it wraps the external response in a DocumentResponse. After the phase, that
 * wrapper signals that it should take the DOM from the DocumentWriter, choose a base URL, set PDF
 * headers on the underlying servlet response, render the document into it and mark the response
 * complete.
 */
package com.talvetec.pdf_renderkit;

import java.net.URI;
import java.net.URISyntaxException;

import javax.faces.component.UIViewRoot;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;
import javax.faces.event.PreRenderViewEvent;
import javax.faces.event.SystemEvent;
import javax.faces.event.SystemEventListener;
import javax.faces.view.facelets.FaceletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class PrintPhaseListener implements PhaseListener, SystemEventListener
{
	private static final String PDF_BASE_URL = "print.pdf.baseURL";
	private static final long serialVersionUID = 1L;

	@Override
    public PhaseId getPhaseId()
    {
	    return PhaseId.RENDER_RESPONSE;
    }

	@Override
    public boolean isListenerForSource(Object source)
    {
		return source instanceof UIViewRoot;
    }

	@Override
    public void processEvent(SystemEvent event) throws AbortProcessingException
    {
		if (event.getSource() instanceof UIViewRoot)
		{
			UIViewRoot viewRoot = (UIViewRoot) event.getSource();
			
			if (PdfRenderKit.NAME.equals(viewRoot.getRenderKitId()))
			{
				ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
				// The wrapper is what afterPhase checks for, and afterPhase later takes the
				// servlet response back out of it.
				externalContext.setResponse(new DocumentResponse(externalContext.getResponse()));
			}
		}
    }

	@Override
    public void beforePhase(PhaseEvent event)
    {
		// Subscribing before the render phase lets processEvent see the view root's
		// PreRenderViewEvent for this render.
		event.getFacesContext().getApplication().subscribeToEvent(PreRenderViewEvent.class, this);
    }

	@Override
	public void afterPhase(PhaseEvent event)
	{
		FacesContext context = event.getFacesContext();
		
		if (context.getExternalContext().getResponse() instanceof DocumentResponse)
		{
			DocumentResponse documentResponse = (DocumentResponse) context.getExternalContext().getResponse();
			// The active response writer may be wrapped; unwrap walks its FacesWrapper layers down
			// to the DocumentWriter.
			DocumentWriter documentWriter = PrintUtils.unwrap(context.getResponseWriter(), DocumentWriter.class);
			Document document = documentWriter.getDocument();
			
			HttpServletRequest request = (HttpServletRequest) context.getExternalContext().getRequest();
			HttpServletResponse response = (HttpServletResponse) documentResponse.getResponse();

			try
			{
				String baseURL = request.getParameter(PDF_BASE_URL);
				
				// Only a base URL on the request's own scheme, host and port is followed
				if (baseURL == null || "".equals(baseURL) || !isSameOrigin(baseURL, request.getRequestURL().toString()))
				{
					baseURL = request.getRequestURL().toString();
				}				

				response.setContentType(PdfRenderKit.CONTENT_TYPE);
				response.setHeader("Content-Disposition","inline; filename=" + getFilename(event));
				
				PrintUtils.render(document, baseURL, response.getOutputStream());
								
				// Marking the response complete stops JSF from writing anything further after the
				// PDF bytes.
				context.responseComplete();
			}
			catch (Exception exception)
			{
				throw new FaceletException("Error writing PDF document", exception);
			}
		}
	}
	
	private static boolean isSameOrigin(String url, String requestURL)
	{
		try
		{
			URI uri = new URI(url);
			URI requestURI = new URI(requestURL);
			return requestURI.getScheme().equalsIgnoreCase(uri.getScheme()) && requestURI.getAuthority().equalsIgnoreCase(uri.getAuthority());
		}
		catch (URISyntaxException exception)
		{
			// An unparseable URL counts as a different origin, so the caller falls back to the
			// request URL.
			return false;
		}
	}
	
	private String getFilename(PhaseEvent event)
	{
		String viewId = event.getFacesContext().getViewRoot().getViewId();
		int slashIndex = viewId.lastIndexOf('/');
		int dotIndex = viewId.lastIndexOf('.');

		// The filename is the text between the last slash and the last dot;
		// "/reports/invoice.xhtml" becomes "invoice.pdf".
		return viewId.substring(slashIndex + 1, dotIndex) + PdfRenderKit.FILE_EXTENSION;
	}
}
