/*
 * Stand-in for BlancoXmlUtil of the outside library blanco.commons.util, which is not used
 * here: only the members that the plugin calls, written from their callers, on the JDK's
 * javax.xml.
 */
package blanco.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * XML utilities on DOM.
 */
public class BlancoXmlUtil {
	/**
	 * Parse a stream into DOM.
	 * 
	 * @param inStream The XML text.
	 * @return The result whose node is the Document, or has no node when the text is not XML.
	 */
	public static DOMResult transformStream2Dom(final InputStream inStream) {
		try {
			return new DOMResult(DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(inStream));
		} catch (SAXException e) {
			return new DOMResult();
		} catch (IOException | ParserConfigurationException e) {
			throw new IllegalArgumentException(e.toString(), e);
		}
	}

	/**
	 * Get the element at a path of element names, such as "blanco/target/blancosoap", the first
	 * name being the document element.
	 * 
	 * @param node The document or element that the path starts from.
	 * @param path The element names joined by '/'.
	 * @return The first element at the path, or null if there is none.
	 */
	public static Element getElement(final Node node, final String path) {
		Node current = node;
		for (String name : path.split("/")) {
			Node child = current.getFirstChild();
			while (child != null
					&& !(child instanceof Element && child.getNodeName().equals(name))) {
				child = child.getNextSibling();
			}
			if (child == null) {
				return null;
			}
			current = child;
		}
		return (Element) current;
	}

	/**
	 * Create a new, empty Document.
	 * 
	 * @return The Document.
	 */
	public static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}

	/**
	 * Write a DOM node as indented UTF-8 XML.
	 * 
	 * @param node The node to write.
	 * @param outStream The stream written into.
	 */
	public static void transformDom2Stream(final Node node, final OutputStream outStream) {
		try {
			final Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.transform(new DOMSource(node), new StreamResult(outStream));
		} catch (TransformerException e) {
			throw new IllegalStateException(e.toString(), e);
		}
	}
}
