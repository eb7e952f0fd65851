package libs.epixx.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An XML element: a name, attributes in the order they were added, text and child elements.
 */
public class XMLNode
{
	private String name;
	private LinkedHashMap attributes;
	private ArrayList children;
	StringBuffer text;
	private XMLNode parent;

	/** Class constructors */
	public XMLNode(final String name)
	{
		this.name = name;
		this.attributes = new LinkedHashMap();
		this.children = new ArrayList();
		this.text = new StringBuffer();
	}
	/**
	 * Deep copy of a node, which belongs to no parent.
	 */
	public XMLNode(final XMLNode node)
	{
		this(node.name);
		this.attributes.putAll(node.attributes);
		this.text.append(node.text);
		for (int i = 0; i < node.children.size(); i++) {
			this.addChild(new XMLNode((XMLNode) node.children.get(i)));
		}
	}

	public String getName() { return this.name; }

	// Attributes
	public String getAttribute(final String name) { return (String) this.attributes.get(name); }
	public void addAttribute(final String name, final String value) { this.attributes.put(name, value); }
	public void setOrAddAttribute(final String name, final String value) { this.addAttribute(name, value); }
	public void removeAttribute(final String name) { this.attributes.remove(name); }
	public void setAttribute(final String name, final String value)
	{
		// Only an attribute that is already there is changed
		if (this.attributes.containsKey(name)) this.attributes.put(name, value);
	}
	public boolean getBooleanAttribute(final String name) { return "true".equals(this.getAttribute(name)); }
	public int getIntAttribute(final String name)
	{
		try {
			return Integer.parseInt(this.getAttribute(name));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	// Children
	public int countChildren() { return this.children.size(); }
	public XMLNode getChild() { return this.getChild(0); }
	public XMLNode getChild(final int index)
	{
		return (index >= 0 && index < this.children.size()) ? (XMLNode) this.children.get(index) : null;
	}
	public XMLNode getNext()
	{
		return (this.parent != null) ? this.parent.getChild(this.parent.children.indexOf(this) + 1) : null;
	}
	/**
	 * Appends a node, taking it out of any earlier parent.
	 */
	public void addChild(final XMLNode node)
	{
		if (node == null) return;
		if (node.parent != null) node.parent.removeChild(node);
		node.parent = this;
		this.children.add(node);
	}
	/**
	 * Makes a node the first child, taking it out of any earlier place; the others keep their order.
	 */
	public void setChild(final XMLNode node)
	{
		if (node == null) return;
		if (node.parent != null) node.parent.removeChild(node);
		node.parent = this;
		this.children.add(0, node);
	}
	public void removeChild(final XMLNode node)
	{
		if (node != null && node.parent == this) {
			this.children.remove(node);
			node.parent = null;
		}
	}
	public XMLNode findChildByAttribute(final String name, final String value)
	{
		for (int i = 0; i < this.children.size(); i++) {
			XMLNode child = (XMLNode) this.children.get(i);
			if (value != null && value.equals(child.getAttribute(name))) return child;
		}
		return null;
	}

	/**
	 * Writes this node and everything below it, with attribute values and text through addEntities.
	 */
	void write(final StringBuffer buffer)
	{
		buffer.append("<" + this.name);
		Iterator iter = this.attributes.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			buffer.append(" " + entry.getKey() + "=\"" + XMLTree.addEntities((String) entry.getValue()) + "\"");
		}
		if (this.text.length() == 0 && this.children.size() == 0) {
			buffer.append("/>");
			return;
		}
		buffer.append(">" + XMLTree.addEntities(this.text.toString()));
		for (int i = 0; i < this.children.size(); i++) {
			((XMLNode) this.children.get(i)).write(buffer);
		}
		buffer.append("</" + this.name + ">");
	}
}
