/*
 * Collects JSF rendering output into an in-memory W3C DOM Document instead of writing markup to
 * the wrapped Writer. A cursor node moves down on startElement and back up on endElement.
 * Attributes, text, comments and processing instructions are attached at that cursor. The document
 * and the cursor are created lazily on first use. After rendering, the finished tree is read back
 * through getDocument, while the Writer itself is only flushed and closed.
 */
package com.talvetec.pdf_renderkit;

import java.io.IOException;
import java.io.Writer;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DocumentWriter extends ResponseWriter
{
    /**
     * Receives no markup from this class; it is only handed out, flushed and closed.
     */
    private Writer writer;
    private Document document;
    /**
     * Node that new elements, attributes and text are attached to; null stands for the document
     * node itself (see getCurrent).
     */
    private Node current;
    private String contentType;
    /**
     * Defaults to UTF-8; the constructor never sets it, only setCharacterEncoding does.
     */
    private String characterEncoding = "UTF-8";

    public DocumentWriter(Writer writer, String contentType)
    {
        this.writer = writer;
        this.contentType = contentType;
    }

    public Document getDocument()
    {
        // Built once with a default factory and reused on every later call; the checked
        // configuration failure is rethrown unchecked because the method declares no exceptions.
        if (document == null)
        {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                document = builder.newDocument();
            }
            catch (ParserConfigurationException exception)
            {
                throw new RuntimeException(exception);
            }
        }
        return document;
    }

    public Node getCurrent()
    {
        // A null cursor, at the start or after endElement has climbed out of an unattached
        // element, falls back to the document node.
        if (current == null)
        {
            current = getDocument();
        }
        return current;
    }

    public Writer getWriter()
    {
        return writer;
    }

    @Override
    public String getContentType()
    {
        return contentType;
    }

    @Override
    public String getCharacterEncoding()
    {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding)
    {
        this.characterEncoding = characterEncoding;
    }

    @Override
    public void flush() throws IOException
    {
        writer.flush();
    }

    @Override
    public void startDocument() throws IOException
    {
    }

    @Override
    public void endDocument() throws IOException
    {
    }

    @Override
    public void startElement(String name, UIComponent component) throws IOException
    {
        // The element is created before the attach check so the cursor always moves into it, even
        // when it is not appended.
        Element node = getDocument().createElement(name);

        // An element is only attached to the document node while the document has no root element yet
        if (getCurrent().getNodeType() != Node.DOCUMENT_NODE || getDocument().getDocumentElement() == null)
        {
            // DOM allows only one document element, so later top-level elements and everything
            // written inside them stay outside the document.
            getCurrent().appendChild(node);
        }
        this.current = node;
    }

    @Override
    public void endElement(String name) throws IOException
    {
        // Start and end calls must nest exactly; for example startElement("div") followed by
        // endElement("span") throws here.
        if (!name.equals(current.getNodeName()))
        {
            throw new IllegalArgumentException("Error calling endElement for node '" + name + "', current node is '" + current.getNodeName() + "'");
        }
        // For the root element the parent is the document node; for an unattached element it is
        // null, which getCurrent turns back into the document.
        this.current = current.getParentNode();
    }

    @Override
    public void writeAttribute(String name, Object value, String property) throws IOException
    {
        // String.valueOf turns a null value into the text "null"; setNamedItem replaces any
        // earlier attribute of the same name on the cursor.
        Attr attribute = document.createAttribute(name);
        attribute.setValue(String.valueOf(value));

        current.getAttributes().setNamedItem(attribute);
    }

    @Override
    public void writeURIAttribute(String name, Object value, String property) throws IOException
    {
        // The value is first passed through the external context's resource URL encoding, then
        // stored like any other attribute.
        String uri = FacesContext.getCurrentInstance().getExternalContext().encodeResourceURL(String.valueOf(value));
        writeAttribute(name, uri, property);
    }

    @Override
    public void writeComment(Object comment) throws IOException
    {
        getCurrent().appendChild(document.createComment(String.valueOf(comment)));
    }

    @Override
    public void writeText(Object text, String property) throws IOException
    {
        // Stored as a DOM text node, so escaping is left to whatever later serializes or renders
        // the document.
        getCurrent().appendChild(document.createTextNode(String.valueOf(text)));
    }

    @Override
    public void writeText(char[] text, int off, int len) throws IOException
    {
        getCurrent().appendChild(document.createTextNode(new String(text, off, len)));
    }

    @Override
    public ResponseWriter cloneWithWriter(Writer writer)
    {
        // The clone starts with an empty document, a null cursor and the default encoding; nothing
        // built so far carries over.
        return new DocumentWriter(writer, contentType);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException
    {
        if (len == 0)
        {
            return;
        }
        String text = new String(cbuf, off, len);

        // The target runs from after "<?" to the first space, and the data from after that space
        // up to the last two characters; "<?xml-stylesheet href=a.css?>" gives target
        // "xml-stylesheet" and data "href=a.css".
        if (text.startsWith("<?"))
        {
            int index = text.indexOf(' ');

            String target = text.substring(2, index);
            String data = text.substring(index + 1, len - 2);
            getCurrent().appendChild(getDocument().createProcessingInstruction(target, data));
        }
        // Skip declarations such as the document type, the content type and the state field marker
        else if (!text.startsWith("<!") && !getContentType().equals(text) && !"~com.sun.faces.saveStateFieldMarker~".equals(text))
        {
            // Any other raw output, markup included, becomes literal text and is not parsed into
            // elements.
            getCurrent().appendChild(document.createTextNode(text));
        }
    }

    @Override
    public void close() throws IOException
    {
        writer.close();
    }
}
