package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an NCX <code>docAuthor</code> element.
 * 
 */
public class NcxDocAuthor {

	public String text;
	
	/**
	 * Must start empty: the handler appends with +=, and appending to null would give a "null"
	 * prefix.
	 */
	public NcxDocAuthor() {
		text = new String();
	}
}
