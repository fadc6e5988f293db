package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an NCX <code>head</code> element.
 * 
 */
public class NcxHead {
	
	public String uid;
	public String depth;
	public String totalPageCount;
	public String maxPageNumber;

	/**
	 * Each field stays empty unless a matching dtb: meta element sets it, possibly to null.
	 */
	public NcxHead() {
		uid = new String();
		depth = new String();
		totalPageCount = new String();
		maxPageNumber = new String();
	}

}
