package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an EPUB NCX document.
 * 
 */
public class Ncx {

	public NcxHead mHead;
	public NcxDocTitle mDocTitle;
	public NcxDocAuthor mDocAuthor;
	public NcxNavMap mNavMap;
	
	/**
	 * All four parts start empty, so callers never need null checks on them.
	 */
	public Ncx() {
		mHead = new NcxHead();
		mDocTitle = new NcxDocTitle();
		mDocAuthor = new NcxDocAuthor();
		mNavMap = new NcxNavMap();
	}

}
