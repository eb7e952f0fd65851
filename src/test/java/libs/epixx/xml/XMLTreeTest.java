/*
 * Tests XMLTree's parsing and printing, and XMLNode's attributes and child list. Parsing gives a
 * root, or null for text that is not exactly one well-formed element. Printing escapes to ASCII,
 * so the output parses back to the same text. Children are reached through getChild, getChild(i)
 * and getNext, and a node has one parent at a time: adding it elsewhere moves it.
 */
package libs.epixx.xml;

import static org.junit.Assert.*;

import org.junit.Test;

public class XMLTreeTest {
  @Test
  public void parsesAttributesChildrenAndTextAndDropsWhitespaceBetweenElements() {
    // Whitespace-only text between elements is dropped, so list has exactly two children. Named
    // and numeric entities in attributes are resolved.
    XMLNode root = new XMLTree("<list a=\"x &amp; &#233;\">\n  <b n=\"1\"/>\n  <c>t &lt;1&gt;</c>\n</list>").getRoot();
    assertEquals("list", root.getName());
    assertEquals("x & \u00e9", root.getAttribute("a"));
    assertEquals(2, root.countChildren());
    assertEquals("c", root.getChild().getNext().getName());
    // getChild counts from 0, so getChild(1) is the last child, c, and has no next sibling.
    assertNull(root.getChild(1).getNext());
    assertEquals("<c>t &lt;1&gt;</c>", new XMLTree(root.getChild(1)).toString());
  }

  @Test
  public void textThatIsNotWellFormedGivesNoRoot() {
    // Refused: an unclosed tag, wrong nesting, plain text, two roots, a repeated attribute and the
    // empty string.
    String[] bad = {"<msg id=\"x\"", "<a><b></a>", "plain", "<a/><b/>", "<a x=\"1\" x=\"2\"/>", ""};
    for (String xml : bad) assertNull(xml, new XMLTree(xml).getRoot());
  }

  @Test
  public void toStringWritesAsciiThatReadsBackToTheSameTree() {
    XMLNode root = new XMLNode("hero");
    root.addAttribute("name", "A&B <\"'> \u00e9\ud83d\ude00");
    XMLNode child = new XMLNode("item");
    child.text.append("x & y \u00fc");
    root.addChild(child);
    root.addChild(new XMLNode("empty"));
    String xml = new XMLTree(root).toString();
    // Every character is below 127, so é, ü and the emoji are written as numeric references and
    // read back equal.
    assertTrue(xml, xml.chars().allMatch(c -> c < 127));
    XMLNode back = new XMLTree(xml).getRoot();
    assertEquals(root.getAttribute("name"), back.getAttribute("name"));
    assertEquals(xml, new XMLTree(back).toString());
    assertEquals("<item>x &amp; y &#252;</item>", new XMLTree(back.getChild()).toString());
    assertEquals("", new XMLTree((XMLNode) null).toString());
  }

  @Test
  public void entitiesAreAddedAndResolved() {
    // The five XML characters become named entities, and characters from 127 upward become decimal
    // references.
    assertEquals("&amp;&lt;&gt;&quot;&apos;&#233;&#127;", XMLTree.addEntities("&<>\"'\u00e9\u007f"));
    // Unknown names, malformed hex and out-of-range numbers stay as written. Decimal and hex
    // references, including one beyond the basic plane, become characters.
    assertEquals("a & b &unknown; &#xZZ; <\u00e9A\ud83d\ude00 &#99999999;",
        XMLTree.parseEntities("a & b &unknown; &#xZZ; &lt;&#233;&#x41;&#128512; &#99999999;"));
    assertNull(XMLTree.parseEntities(null));
    assertNull(XMLTree.addEntities(null));
  }

  @Test
  public void attributesKeepOneValueEachAndReadAsNumbersAndBooleans() {
    XMLNode node = new XMLNode("user");
    // Adding an existing name replaces its value instead of adding a second one. setAttribute only
    // changes an attribute that already exists, so b is never made, while setOrAddAttribute
    // creates c.
    node.addAttribute("a", "1");
    node.addAttribute("a", "2");
    node.setAttribute("b", "x");
    node.setOrAddAttribute("c", "true");
    assertEquals("<user a=\"2\" c=\"true\"/>", new XMLTree(node).toString());
    node.setAttribute("a", "3");
    node.removeAttribute("c");
    assertEquals("<user a=\"3\"/>", new XMLTree(node).toString());
    node.addAttribute("n", "no");
    // Values that are missing or not numbers read as 0, and no reads as false.
    assertEquals(3, node.getIntAttribute("a"));
    assertEquals(0, node.getIntAttribute("n"));
    assertEquals(0, node.getIntAttribute("missing"));
    assertFalse(node.getBooleanAttribute("n"));
  }

  @Test
  public void copiesAreDeepAndBelongToNoParent() {
    XMLNode list = new XMLTree("<list><user name=\"a\"><hero/></user><user name=\"b\"/></list>").getRoot();
    // The copy constructor copies the whole subtree, detached from its source: it has no next
    // sibling, and edits to it leave list unchanged.
    XMLNode copy = new XMLNode(list.getChild());
    assertNull(copy.getNext());
    copy.getChild().addAttribute("x", "1");
    copy.addAttribute("name", "c");
    assertEquals("<list><user name=\"a\"><hero/></user><user name=\"b\"/></list>", new XMLTree(list).toString());
    assertEquals("<user name=\"c\"><hero x=\"1\"/></user>", new XMLTree(copy).toString());
  }

  @Test
  public void childrenKeepTheirOrderWhenAddedMovedRemovedOrPutFirst() {
    XMLNode list = new XMLTree("<list><u n=\"a\"/><u n=\"b\"/><u n=\"c\"/><u n=\"b\"/></list>").getRoot();
    XMLNode c = list.findChildByAttribute("n", "c");
    // Gives the first match in child order, not the later duplicate.
    assertSame(list.getChild(1), list.findChildByAttribute("n", "b"));
    assertNull(list.findChildByAttribute("n", "z"));
    // setChild with a node that is already a child moves it to the front without copying it.
    // setChild(null) changes nothing, and a new node is put first, which makes five children.
    list.setChild(c);
    assertEquals("<list><u n=\"c\"/><u n=\"a\"/><u n=\"b\"/><u n=\"b\"/></list>", new XMLTree(list).toString());
    list.setChild(null);
    list.setChild(new XMLNode("first"));
    assertEquals(5, list.countChildren());
    assertEquals("first", list.getChild().getName());
    XMLNode other = new XMLNode("other");
    // Adding c to other takes it out of list, which leaves four children. Removing index 3 then
    // drops the second b, and removing a node that is not a child changes nothing.
    other.addChild(c);
    list.removeChild(list.getChild(3));
    list.removeChild(new XMLNode("u"));
    assertEquals("<list><first/><u n=\"a\"/><u n=\"b\"/></list>", new XMLTree(list).toString());
    // Putting c first again detaches it from other and links it ahead of the old first child.
    list.setChild(c);
    assertEquals(0, other.countChildren());
    assertSame(c, list.getChild());
    assertSame(list.getChild(1), c.getNext());
  }
}
