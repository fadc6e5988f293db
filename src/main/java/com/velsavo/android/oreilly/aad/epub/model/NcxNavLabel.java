package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an NCX <code>navLabel</code> element.
 * 
 */
public class NcxNavLabel {

	public String text;
	
	/**
	 * Must start empty: the handler appends text chunks with +=, and null would add a "null"
	 * prefix.
	 */
	public NcxNavLabel() {
		text = new String();
	}
}
