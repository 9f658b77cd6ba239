package com.prisator;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Collects each element at depth level under rootPath into store as a group, keyed by its name or
 * id attribute.
 */
public class XmlDataNode extends XmlTableReader {

	protected DataGroupStore store = null;

	private String elementKey = null;
	
	private boolean done = false;

	public XmlDataNode(String rootPath) {
		super(rootPath);
		this.store = new DataGroupStore();
	}

	@Override
	public DbFileRepository getData() {
		return this.store;
	}

	@Override
	public boolean isDone() {
		// done becomes true only when the element at rootPath closes. After that, every SAX
		// callback here is ignored.
		return done;
	}

	@Override
	public void clear() {
		super.clear();
		if (this.store != null) {
			this.store.clear();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		this.currentPath += "/" + localName;

		// Once loading has finished, further events are not forwarded to children and not
		// recorded.
		if (!this.isDone()) {

			for (XmlLoadingHandler child : this.children.values()) {
				child.startElement(uri, localName, qName, attributes);
			}

			if (currentPath.startsWith(rootPath) || this.collecting) {

				tagStack.push(localName);

				// Get ID/Name
				if (depth() == this.level) {
					for (int i = 0; i < attributes.getLength(); i++) {
						String attrName = attributes.getLocalName(i);
						String attrValue = attributes.getValue(i);

						// Get Name when creating the element, so we can use it
						// as key
						if (attrName.equals("name") || attrName.equals("id")) {
							// If an element carries both name and id, both are added as groups and
							// the later attribute becomes elementKey.
							store.addGroup(attrValue);
							this.elementKey = attrValue;
						}
					}
				}

				// Get text to pass to table
				if (depth() > this.level + 1) {

					// only capture tag and attributes if child doesn't already
					// have a loader defined for it
					if (this.getChild(currentPath) == null) {
						// Markup is captured as text only for paths that have no child loader, so
						// handled paths are not stored twice.
						this.capturingRaw = true;

						if (textBuffer == null) {
							textBuffer = new StringBuilder();
						}
						textBuffer.append("<" + localName);

						for (int i = 0; i < attributes.getLength(); i++) {
							String attrName = attributes.getLocalName(i);
							String attrValue = attributes.getValue(i);
							textBuffer.append(" " + attrName + "=\"" + attrValue + "\"");

						}
						textBuffer.append(">");
					}
				}

				this.collecting = true;
			}

		}
	}

	@Override
	public void characters(char[] chars, int start, int length) throws SAXException {

		if (!this.isDone()) {

			for (XmlLoadingHandler child : this.children.values()) {
				child.characters(chars, start, length);
			}

			if (depth() > this.level) {

				if (textBuffer == null) {
					textBuffer = new StringBuilder();
				}

				String text = new String(chars, start, length);

				for (int i = start; i < start + length; i++) {
					textBuffer.append(chars[i]);
				}

			}
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {

		if (!this.isDone()) {

			for (XmlLoadingHandler child : this.children.values()) {
				// A child signals completion by throwing IndexOutOfBoundsException. Catching it
				// per child lets the remaining children still receive this event.
				try {
					child.endElement(uri, localName, qName);
				} catch (IndexOutOfBoundsException iobe) {
					// given child indicated it has changes by throwing
					// Exception
				}
			}

			// we are done loading
			if (currentPath.equals(rootPath)) {
				this.done = true;
				// Throwing here is the completion signal to the caller, which catches
				// IndexOutOfBoundsException. Code after this line never runs for the root element.
				throw new IndexOutOfBoundsException("DONE");
			}

			if (this.collecting) {

				if (depth() > this.level + 1 && this.getChild(currentPath) == null) {

					textBuffer.append("</" + localName + ">");
					this.capturingRaw = false;
				}

				tagStack.pop();

				if (this.depth() == this.level) {

					String text = null;

					if (this.textBuffer != null) {
						text = this.textBuffer.toString();
					}

					ArrayList<DbFileRepository> results = new ArrayList<DbFileRepository>();

					for (XmlLoadingHandler child : this.children.values()) {
						// Only finished children whose path lies under the current path contribute
						// to this element.
						if (child.getPath().startsWith(this.currentPath) && child.isDone()) {
							results.add(child.takeData());
						}
					}

					// With no child results the buffered text is stored, with one the repository
					// itself, and with several a DbFileRepository[] as a single value.
					if (results.size() == 0) {

						this.store.addMember(this.elementKey, text);
					} else {
						if (results.size() == 1) {
							this.store.addMember(this.elementKey, results.get(0));
						} else {
							this.store.addMember(this.elementKey, (Object) results.toArray(new DbFileRepository[results
									.size()]));
						}
					}
					this.textBuffer = null;
				}

				// We are done with this element, clear the key
				if (this.depth() == this.level - 1) {
					this.elementKey = null;
				}

			}
			popPath(localName);

		}

	}
}
