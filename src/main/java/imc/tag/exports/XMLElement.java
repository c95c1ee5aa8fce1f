/*
 * Wraps a DOM element so a tree can be built by chained calls on one Document. The first element
 * created for a document becomes its root. Each addElement creates a child, attaches it here and
 * returns the child, so a chain descends into the tree. Text is set only on an element with no
 * children, and once an element has text, later children are left detached.
 */
package imc.tag.exports;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLElement {
	private Document mDoc;
	private Element mElement;
	private boolean mContentAdded;
	
	public XMLElement(Document doc, String name) {
		mDoc = doc;
		mContentAdded = false;
		if (name != null) {
			mElement = doc.createElement(name);
		} else {
			// A null name yields an element named ERROR.
			mElement = doc.createElement("ERROR");
		}
		setRoot();
	}
	
	/**
	 * Returns the child, not this element, so adding siblings requires keeping the parent
	 * reference.
	 */
	public XMLElement addElement(String key) {
		return new XMLElement(mDoc, key).addParent(this);
	}
	
	public XMLElement addElement(String key, String value) {
		return addElement(key).addContent(value);
	}
	
	public XMLElement addElement(String key, Integer value) {
		return addElement(key).addContent(value);
	}
	
	public XMLElement addElement(String key, Float value) {
		return addElement(key).addContent(value);
	}
	
	public XMLElement addElement(String key, Long value) {
		return addElement(key).addContent(value);
	}
	
	public XMLElement addElement(String key, Boolean value) {
		return addElement(key).addContent(value);
	}
	
	private XMLElement addContent(String content) {
		// A null value leaves the element empty but still attached; for example addElement("a",
		// (String) null) gives <a/>.
		if (content != null && !mElement.hasChildNodes()) {
			mContentAdded = true;
			mElement.setTextContent(content);
		}
		return this;
	}
	
	private XMLElement addContent(Integer content) {
		if (content != null) {
			addContent(String.valueOf(content));
		}
		return this;
	}
	
	private XMLElement addContent(Float content) {
		if (content != null) {
			addContent(String.valueOf(content));
		}
		return this;
	}
	
	private XMLElement addContent(Long content) {
		if (content != null) {
			addContent(String.valueOf(content));
		}
		return this;
	}
	
	private XMLElement addContent(Boolean content) {
		if (content != null) {
			addContent(content ? "true" : "false");
		}
		return this;
	}
	
	public XMLElement addAttr(String name, String value) {
		Attr attr = addAttr(name);
		// Without a value the attribute keeps the empty value it was created with.
		if (value != null) {
			attr.setValue(value);
		}
		return this;
	}
	
	/**
	 * A null or empty name becomes an attribute named error; setAttributeNode replaces any
	 * attribute of the same name.
	 */
	private Attr addAttr(String name) {
		Attr attr;
		
		if (name != null && !name.isEmpty()) {
			attr = mDoc.createAttribute(name);
		} else {
			attr = mDoc.createAttribute("error");
		}
		
		mElement.setAttributeNode(attr);
		return attr;
	}
	
	private XMLElement addChild(XMLElement child) {
		if (child != null && !mContentAdded) {
			mElement.appendChild(child.mElement);
		}
		return this;
	}
	
	private XMLElement addParent(XMLElement parent) {
		// If the parent already holds text, the new element stays detached, and anything added
		// under it never reaches the document.
		if (parent != null && !parent.mContentAdded) {
			parent.mElement.appendChild(mElement);
		}
		return this;
	}
	
	private void setRoot() {
		// Only the first element made for a document becomes its root; later ones stay outside the
		// tree until addParent links them.
		if (!mDoc.hasChildNodes()) {
			mDoc.appendChild(mElement);
		}
	}
}
