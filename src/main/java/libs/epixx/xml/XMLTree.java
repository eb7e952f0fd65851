package libs.epixx.xml;

import java.io.StringReader;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A tree over one root element, read from XML text or built over an existing node.
 */
public class XMLTree
{
	private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|apos|#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6});");

	private XMLNode root;

	/**
	 * Parses one element with its attributes, child elements and text. Whitespace between elements
	 * is dropped. Text that is not well-formed XML leaves the root null.
	 */
	public XMLTree(final String xml)
	{
		final Stack nodes = new Stack();
		final StringBuffer text = new StringBuffer();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
				public void startElement(String uri, String localName, String qName, Attributes attributes)
				{
					this.flushText();
					XMLNode node = new XMLNode(qName);
					for (int i = 0; i < attributes.getLength(); i++) {
						node.addAttribute(attributes.getQName(i), attributes.getValue(i));
					}
					if (nodes.isEmpty()) {
						XMLTree.this.root = node;
					} else {
						((XMLNode) nodes.peek()).addChild(node);
					}
					nodes.push(node);
				}
				public void endElement(String uri, String localName, String qName)
				{
					this.flushText();
					nodes.pop();
				}
				public void characters(char[] ch, int start, int length)
				{
					text.append(ch, start, length);
				}
				private void flushText()
				{
					if (!nodes.isEmpty() && text.toString().trim().length() > 0) {
						((XMLNode) nodes.peek()).text.append(text);
					}
					text.setLength(0);
				}
			});
		} catch (Exception ex) {
			this.root = null;
		}
	}
	/**
	 * A tree over a node, which stays where it is.
	 */
	public XMLTree(final XMLNode root)
	{
		this.root = root;
	}

	public XMLNode getRoot() { return this.root; }
	public void setRoot(final XMLNode root) { this.root = root; }

	/**
	 * Writes the root and everything below it, or an empty string when there is no root.
	 */
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		if (this.root != null) this.root.write(buffer);
		return buffer.toString();
	}

	/**
	 * Turns the five markup characters into named entities and every character above 126 into a
	 * numeric one, so the result is plain ASCII.
	 */
	public static String addEntities(final String text)
	{
		if (text == null) return null;
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			int c = text.codePointAt(i);
			switch (c) {
				case '&': buffer.append("&amp;"); break;
				case '<': buffer.append("&lt;"); break;
				case '>': buffer.append("&gt;"); break;
				case '"': buffer.append("&quot;"); break;
				case '\'': buffer.append("&apos;"); break;
				default:
					if (c > 126) {
						buffer.append("&#" + c + ";");
						i += Character.charCount(c) - 1;
					} else {
						buffer.append((char) c);
					}
			}
		}
		return buffer.toString();
	}

	/**
	 * Resolves named and numeric entities and keeps all other text as it is, a lone '&' too.
	 */
	public static String parseEntities(final String text)
	{
		if (text == null) return null;
		Matcher matcher = ENTITY.matcher(text);
		StringBuffer buffer = new StringBuffer();
		while (matcher.find()) {
			String entity = matcher.group(1);
			String value = matcher.group();
			try {
				if (entity.startsWith("#x") || entity.startsWith("#X")) {
					value = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
				} else if (entity.startsWith("#")) {
					value = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
				} else {
					switch (entity) {
						case "amp": value = "&"; break;
						case "lt": value = "<"; break;
						case "gt": value = ">"; break;
						case "quot": value = "\""; break;
						default: value = "'";
					}
				}
			} catch (IllegalArgumentException ex) { }
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}
}
