package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an NCX <code>docTitle</code> element.
 * 
 */
public class NcxDocTitle {

	public String text;
	
	/**
	 * Must start empty: the handler appends with +=, and appending to null would give a "null"
	 * prefix.
	 */
	public NcxDocTitle() {
		text = new String();
	}
}
