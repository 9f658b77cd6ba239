package com.prisator;

import com.rj.common.io.StreamUtils;
import com.sun.org.apache.xerces.internal.parsers.SAXParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Tracks the current element path. Events under a registered child's path go to that child, and
 * this handler's own hooks fire from the matching element onward. Completion is signalled by an
 * IndexOutOfBoundsException.
 */
public abstract class XmlPathHandler extends DefaultHandler2 implements XmlLoadingHandler {

	protected InputStream input = null;
	protected String path = null;
	protected boolean matched = false;
	protected HashMap<String, XmlLoadingHandler> children;
	protected Stack<String> pathStack;
	protected boolean inCdata = false;
	protected boolean done = false;
	protected boolean trimWhitespace = true;

	public XmlPathHandler(String path) {
		this.path = path;
		this.children = new HashMap<String, XmlLoadingHandler>();
		clear();
	}
	
	/**
	 * The check is a plain string prefix, so "/a/bc" passes as a child of "/a/b".
	 */
	public final void addChild(XmlLoadingHandler t) throws AppException{
		String path = t.getPath();
		
		if(path.startsWith(this.path)){
			this.children.put(path, t);
		}else{
			throw new AppException("Not valid child path " + path + " for parent path " + this.path);
		}
	}

	public final XmlLoadingHandler getChild(String key) {
		return children.get(key);
	}

	@Override
	@SneakyThrows
	public final void load(){
		if (input != null) {
			try{
				SAXParser parser = new SAXParser();
				// external entities are not resolved
				parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Registering as lexical handler is what makes startCDATA and endCDATA get called.
				parser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
				parser.setContentHandler(this);
				parser.parse(new InputSource(input));
			}catch(IndexOutOfBoundsException e){
				// The exception thrown from endElement when path closes ends parsing. done =
				// true here means the target element was reached.
				done = true;
			}catch(Exception e){
				throw new AppException(e.getMessage(), e);
			}
		}

		if(!this.isDone()){
			// isDone() reports whether the element at path was closed. If it never was,
			// loading fails here.
			throw new ApplicationException("Failed to load Data from xml path '" + this.getPath() +"'." +
					"Make Sure that the specified path exists");
		}
	}

	@Override
	public final void parseText(String text) {
		// The string is parsed as XML.
		this.parse(StreamUtils.stringToStream(text));
	}
	
	@Override
	public final void parse(InputStream input){
		this.input = input;
		load();
	}
	

	@Override
	public abstract DbFileRepository getData();

	@Override
	public boolean isDone(){
		return this.done;
	}
	
	@Override
	public void clear() {
		this.pathStack = new Stack<String>();

		// The stack is pre-seeded with path's folders except the last. For "/a/b/c" it holds a and
		// b, so a fragment whose root is c yields "/a/b/c".
		String[] folders = this.path.split("/");

		for (int i = 1; i < folders.length - 1;i++) {
			this.pathStack.push(folders[i]);
		}

		this.done = false;
		this.matched = false;
	}
	
	@Override
	public final DbFileRepository takeData(){
		// The result is taken before clear(), since clear() is overridable and may reset the data.
		// After this call the handler can be reused.
		DbFileRepository t = this.getData();
		clear();
		return t;
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException{
		// The push is unconditional so that it matches the unconditional pop in endElement and
		// keeps the stack balanced after completion.
		pathStack.push(localName);
		if(!this.isDone()){
		boolean depthExceeded = false;
		
		for (XmlLoadingHandler a : children.values()) {
			if(this.getCurrentPath().startsWith(a.getPath())){
				a.startElement(uri, localName, qName, attributes);
				depthExceeded = true;
			}
		}

		// Matching is by suffix. Once matched, the flag stays set until clear(), so all nested
		// elements reach onElementStart.
		if(!depthExceeded && (this.path.endsWith(this.getCurrentPath()) || this.matched )){
			this.matched = true;
			onElementStart(uri, localName, qName, attributes);
		}
		}
	}
	
	@Override
	public final void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (!this.isDone()) {

			String key = this.getCurrentPath();

			boolean depthExceeded = false;

			for (XmlLoadingHandler a : children.values()) {
				try{
				if (key.startsWith(a.getPath())) {
					depthExceeded = true;
					a.endElement(uri, localName, qName);
				}
				}catch(IndexOutOfBoundsException iobe){
					// A finished child's data is passed on and the child is reset by takeData, so
					// it can load its next occurrence.
					onChildComplete(localName, key, a.takeData());
				}
			}

			if (key.equals(this.path)) {
				this.done = true;
				// Popped here because the throw skips the pop at the end of the method.
				this.pathStack.pop();
				throw new IndexOutOfBoundsException("DONE");
			} else if (!depthExceeded && this.matched) {
				onElementEnd(uri, localName, qName);
			}


		}
		this.pathStack.pop();

	}

	/***
	 * Called when any contained xml child path 
	 * has reported completion with IndexOutOfBoundsException
	 * @param key local name of the element being closed
	 * @param xpath Path of current object
	 * @param data data loaded by the child
	 */
	public void onChildComplete(String key, String xpath, DbFileRepository data) {

	}
	
	public void onElementStart(String uri, String localName, String qName, Attributes attributes){
		
	}
	
	public void onElementEnd(String uri, String localName, String qName){
		
	}
	
	public void onText(String text){
		
	}
	
	@Override
	public final void characters(char[] chars, int startIndex, int length) throws SAXException {
		
		if(!this.isDone()){
			
			boolean depthExceeded = false;

		for (XmlLoadingHandler a : children.values()) {
			if(this.getCurrentPath().startsWith(a.getPath())){
				depthExceeded = true;
				a.characters(chars, startIndex, length);
			}
		}

		if(!depthExceeded){	
			
			
			String element = getCurrentElement();
			String fullPath = getCurrentPath();
			String xpath = fullPath.substring(0, fullPath.length() - element.length() -1);
			
				String text = new String(chars, startIndex, length);
				// With trimWhitespace on, any chunk containing a newline or tab is dropped whole.
				// For example, "a\n\tb" never reaches onText.
				Matcher m = Pattern.compile("\n{1,}\t*|\n*\t{1,}").matcher(text);
				if(!(m.find() && this.trimWhitespace)){
					this.onText(text);
				}
			}
		}
	}

	@Override
	public final void startCDATA() throws SAXException {
		if(!this.isDone()){
		
		this.inCdata = true;
		
		for (XmlLoadingHandler a : children.values()) {
			if(this.getCurrentPath().startsWith(a.getPath())){
				a.startCDATA();
			}
		}
	}
	}
	
	@Override
	public final void endCDATA() throws SAXException {
		if(!this.isDone()){
		this.inCdata = false;
		
		for (XmlLoadingHandler a : children.values()) {
			if(this.getCurrentPath().startsWith(a.getPath())){
				a.endCDATA();
			}
		}
	}
	}
	
	/***
	 * @return the current fully qualified path 
	 */
	protected final String getCurrentPath() {

		String key = "";

		// Builds the path bottom to top, for example "/a/b/c". An empty stack gives "".
		for (String s : pathStack) {
			key += "/" + s;
		}

		return key;
		 
	}

	protected final String getCurrentElement() {
		// Throws if the stack is empty.
		return pathStack.elementAt(this.pathStack.size() - 1);
	}

	public boolean isInCdata() {
		return inCdata;
	}

	protected final int getDepth() {
		return this.pathStack.size();
	}

	@Override
	public final String getPath() {
		return this.path;
	}

}
