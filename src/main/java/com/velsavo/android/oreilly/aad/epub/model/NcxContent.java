package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an NCX <code>content</code> element.
 * 
 */
public class NcxContent {
	public String src;
	
	/**
	 * Starts empty; a content element without a src attribute sets this to null.
	 */
	public NcxContent() {
		src = new String();
	}
}
