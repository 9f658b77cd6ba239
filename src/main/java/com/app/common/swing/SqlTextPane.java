/*
 * Colors SQL in a text pane as it is edited: keywords, a second set of words, single-quoted
 * strings, delimiters, and parameter tokens. Single-character inserts and removals restyle only
 * the word or delimiter at the edit. Multi-character inserts, and removals that take out a quote,
 * recolor everything through highlightAll. Several fields are shared between steps. The text cache
 * must be refreshed before any highlight call reads it. getWordAt sets wordStart for
 * highlightWordAt. removeUpdate stores lastChar for fireRemoveUpdate, which runs after it.
 */
package com.app.common.swing;

import java.awt.Color;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

/**
 * This extends JTextPane to gain sql highlighting capability.
 */
public class SqlTextPane extends JTextPane {
	
	public SqlTextPane () {
		this.setCaretPosition(0);
		this.setStyledDocument(new SqlDocument());	
		
		Style style = this.addStyle("normal", null);
		StyleConstants.setForeground(style, Color.black);
		StyleConstants.setFontFamily(style, "courier new");
		StyleConstants.setFontSize(style, 16);		
		// The logical style gives newly typed text the black 16-point font before the document
		// restyles it.
		setLogicalStyle(style);  // sets as default style if new text is added
		
	}
	
	public class SqlDocument extends DefaultStyledDocument {

	   private SimpleAttributeSet plainStyle;
	   private SimpleAttributeSet keywordStyle;
	   private SimpleAttributeSet parameterStyle;
	   private SimpleAttributeSet delimiterStyle;
	   private SimpleAttributeSet operatorStyle;
	   private SimpleAttributeSet stringStyle;
	   /**
	    * Characters that end a word; the quote is included so a quote also splits words, while the
	    * double quote splits words but never starts a string.
	    */
	   private HashSet<String> delimiters = new HashSet<String>();
	   private HashSet<String> keywords;
	   private HashSet<String> reservedWords;
	   private Pattern parameterPattern;
	   private String text;
	   private int wordStart;
	   private int wordEnd;
	   private String lastChar;
	   private String quoteChar;
	   
	   public SqlDocument() {
		      delimiters.add(" ");
		      delimiters.add("\n");
		      delimiters.add("\t");
		      delimiters.add("(");
		      delimiters.add(")");
		      delimiters.add("\"");
		      delimiters.add("'");
		      keywords = new HashSet<String>();
		      keywords.add("add");
		      keywords.add("alter");
		      keywords.add("as");
		      keywords.add("by");
		      keywords.add("create");
		      keywords.add("database");
		      keywords.add("delete");
		      keywords.add("distinct");
		      keywords.add("drop");
		      keywords.add("from");
		      keywords.add("group");
		      keywords.add("having");
		      keywords.add("index");
		      keywords.add("insert");
		      keywords.add("into");
		      keywords.add("order");
		      keywords.add("select");
		      keywords.add("table");
		      keywords.add("truncate");
		      keywords.add("union");
		      keywords.add("unique");
		      keywords.add("update");
		      keywords.add("view");
		      keywords.add("where");
		      reservedWords = new HashSet<String>();
		      reservedWords.add("all");
		      reservedWords.add("and");
		      reservedWords.add("any");
		      reservedWords.add("between");
		      reservedWords.add("cross");
		      reservedWords.add("exists");
		      reservedWords.add("in");
		      reservedWords.add("is");
		      reservedWords.add("join");
		      reservedWords.add("like");
		      reservedWords.add("not");
		      reservedWords.add("null");
		      reservedWords.add("on");
		      reservedWords.add("or");
		      reservedWords.add("outer");
		      reservedWords.add("some");
		      // Anchored, so the whole word must be the marker followed by digits and a closing @;
		      // words arrive lowercased, so "@ParentParm12@" also matches.
		      parameterPattern = Pattern.compile("^@parentparm\\d+@$");
		      quoteChar = "'";
		      
		      plainStyle = new SimpleAttributeSet();
		      StyleConstants.setForeground(plainStyle, Color.black);
		      StyleConstants.setBold(plainStyle, false);
		      
		      keywordStyle = new SimpleAttributeSet();
		      StyleConstants.setForeground(keywordStyle, Color.blue);
		      StyleConstants.setBold(keywordStyle, true);
		      
		      delimiterStyle = new SimpleAttributeSet();
		      StyleConstants.setForeground(delimiterStyle, Color.gray);
		      StyleConstants.setBold(delimiterStyle, true);

		      stringStyle = new SimpleAttributeSet();
		      StyleConstants.setForeground(stringStyle, Color.red);
		      StyleConstants.setBold(stringStyle, false);
		      
		      parameterStyle = new SimpleAttributeSet();
		      StyleConstants.setForeground(parameterStyle, new Color(255,10,255));
		      StyleConstants.setBold(parameterStyle,true);		      	      
		      
		      operatorStyle = new SimpleAttributeSet();
		      StyleConstants.setForeground(operatorStyle, Color.gray);
		      StyleConstants.setBold(operatorStyle, true);

	   }
	   
	   /**
	    * Runs before the content is removed, so the text read at the offset is the whole range
	    * being deleted.
	    */
	   protected void removeUpdate(AbstractDocument.DefaultDocumentEvent e) {
		      super.removeUpdate(e);
		      try {
		    	  // The removed range can hold many characters, so it is later tested with
		    	  // contains rather than equals.
		    	  this.lastChar = getText(e.getOffset(),e.getLength());
		    	  this.text = getText(0, getLength());
		      } catch (BadLocationException ble) {}
		   }

	   
	   public void fireRemoveUpdate(DocumentEvent e) {
		      super.fireRemoveUpdate(e);
		      try {
		    	  
		    	 // If an opening or closing quote is deleted,
		    	 // we have to repaint the whole document. 
		    	 if (lastChar.contains(quoteChar)) {
		    		 this.highlightAll();
		    	 } else {
		    		 boolean isDelimiter=false;
		    		 // After the removal, this is the character that slid into the removed
		    		 // position.
		    		 String character = getText(e.getOffset(),1);
		    		 if (delimiters.contains(character)) {
		    			 isDelimiter = true;
		    		 }
		    		 // The cache must be refreshed after the removal, because the highlight
		    		 // methods index into it.
		    		 this.text = getText(0, getLength());
		    		 if (isDelimiter) {
		    			 highlightDelimiter(e.getOffset(),character);	    		
		    		 } else {
		    			 highlightWordAt(e.getOffset());
		    		 }
		    	 } 
		      } catch (BadLocationException ble) {}
		   }
	   
		   public void insertString(int offset, String str, AttributeSet a) 
		      throws BadLocationException {		   
		      super.insertString(offset, str, a);
		      // Typing is handled locally. For example, typing "t" to finish "select" calls
		      // highlightWordAt, which styles the whole word as a keyword. A paste of several
		      // characters recolors everything.
		      if (str.length()==1) {
		    	  boolean isDelimiter=false;
		    	  String character = getText(offset,1);
		    	  if (delimiters.contains(character)) {
		    		  isDelimiter = true;
		    	  }		    	  
		    	  this.text = getText(0, getLength());
		    	  if (isDelimiter) {
		    		  highlightDelimiter(offset,character);	    		
		    	  } else {
		    		  highlightWordAt(offset);
		    	  }
		      } else {
		    	  this.highlightAll();
		      }
		   }
		   
	   private void highlightWordAt(int pos) {
	      // getWordAt must run first, because it sets wordStart, which every branch below uses.
	      String word = getWordAt(pos);
	      Matcher matcher = parameterPattern.matcher(word); // matcher used for parameters
	      // An odd number of quotes before pos means the word is inside a string, which takes
	      // precedence over keywords.
	      if (isInQuote(this.text.substring(0, pos))) {
	    	  super.setCharacterAttributes(wordStart, word.length(), stringStyle, true);
		  } 
	      else if (keywords.contains(word)) {
	         super.setCharacterAttributes(wordStart, word.length(), keywordStyle, true);
	      } 
	      else if (reservedWords.contains(word)) {
	    	  super.setCharacterAttributes(wordStart, word.length(), operatorStyle, true);
	      } 
	      else if (matcher.find()) {
	    	 // matcher used for parameters
	    	  super.setCharacterAttributes(wordStart, word.length(), parameterStyle, true);
	      } else {
	         super.setCharacterAttributes(wordStart, word.length(), plainStyle, true);
	      }
	   }
		   
	   private void highlightDelimiter(int pos, String str) {
		   // Typing a quote can change which later text is inside a string, so the whole document
		   // is recolored.
		   if (str.equals(quoteChar)) {
			   // If the quoteChar for the start of a string is hit,
			   // there is no way for the character to know if it should
			   // be the start or the end. So we will just have to
			   // repaint the whole thing.
			   this.highlightAll();
		   } else if (isInQuote(this.text.substring(0, pos))) {
			  super.setCharacterAttributes(pos, 1, stringStyle, true);
		   } else {
		      try {
		         super.setCharacterAttributes(pos, 1, delimiterStyle, true);
		         
		         // Inserting a delimiter can split a word, so the words on both sides are
		         // restyled. For example, a space typed at 4 in "fromx" leaves "from" as a keyword
		         // and "x" as plain text.
		         int prev = pos;
		         if (prev!=0) {
		        	 prev--;
		        	 String character = getText(prev,1);
		             if (delimiters.contains(character)) {
		        	     super.setCharacterAttributes(pos, 1, delimiterStyle, true);
		             } else {
		        	     highlightWordAt(prev);
		             }
		         }
		         
		         int next = pos;
		         // This check keeps the neighbour lookup from reading past the last character.
		         if (next!=text.length()-1) {
		        	 next++;
		        	 String character = getText(next,1);
		             if (delimiters.contains(character)) {
		        	     super.setCharacterAttributes(pos, 1, delimiterStyle, true);
		             } else {
		        	     highlightWordAt(next);
		             }
		         }
		      } catch (BadLocationException ble) {}
		   }
	   }
	   
	   /**
	    * Counts quote characters in the prefix; "where a = 'ab" has one quote, so the result is
	    * true.
	    */
	   public boolean isInQuote(String str){
		   int numberOfQuotes=0;
		   for (int i=0;i<str.length();i++){
			   String character = str.substring(i,i+1);
			   if (character.equals(quoteChar)){
				   numberOfQuotes++;
			   }
		   }
		   if (numberOfQuotes%2==0){
			   return false;
		   }
		   return true;
	   }
	   
	   private void highlightAll() {
		   try {
			   this.text = getText(0, getLength());
		   } catch (BadLocationException ble) {}
		   // Toggles at each quote while scanning left to right. The quote itself, and delimiters
		   // between quotes, get the string style.
		   boolean isInQuote=false;
		   
		   int offset = 0;
		   while (offset < this.text.length()){
			   String character = this.text.substring(offset,offset+1);
			   if (character.equals(quoteChar)){
				   if (isInQuote){
					   isInQuote=false;
				   } else {
					   isInQuote=true;
				   }
			   }
			   if (delimiters.contains(character)){
				   if ((isInQuote) || (character.equals(quoteChar))){
					   super.setCharacterAttributes(offset, 1, stringStyle, true);
					   offset++;
				   } else {
					   super.setCharacterAttributes(offset, 1, delimiterStyle, true);
					   offset++;
				   }
			   } else {
				   // offset always sits at a word start here, because the previous character is a
				   // delimiter or the start of the text; adding the word length jumps past that
				   // word.
				   String word = getWordAt(offset);
				   highlightWordAt(offset);
				   offset+=word.length();
			   }
			   
		   }

	   }

	   /**
	    * Scans left from pos to a delimiter or the start, and right to a delimiter or the end. It
	    * sets wordStart and an exclusive wordEnd. For example, in "select a" with pos 2, wordStart
	    * is 0, wordEnd is 6, and the result is "select".
	    */
	   public String getWordAt(int pos){
		      int start=pos;
		      String character;
		      character = this.text.substring(start,start+1);		      
		      while ((!delimiters.contains(character))&&(start!=0)){
		    	  start--;
		    	  character = this.text.substring(start,start+1);
		    	  
		      }
		      if (!delimiters.contains(character)){
		    	  wordStart = start;
		      } else {
		    	  wordStart = start+1;
		      }
		      int end=pos;
		      character = this.text.substring(end, end+1);
		      while ((!delimiters.contains(character))&&(end+1!=this.text.length())){
		    	  end++;
		    	  character = this.text.substring(end, end+1);
		    	  
		      }
		      if (!delimiters.contains(character)){
		    	  wordEnd = end+1;
		      } else {
		    	  wordEnd = end;
		      }
		      // Lowercasing makes the keyword, reserved-word and parameter checks
		      // case-insensitive.
		      String word = this.text.substring(wordStart, wordEnd).toLowerCase();
		      return word;
		      
	   }
	  
	}

}
