package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an OPF <code>reference</code> element.
 * 
 */
public class OpfGuideReference {

	public String type;
	public String title;
	public String href;
	
	/**
	 * All three start empty, so reading a field never gives null by default.
	 */
	public OpfGuideReference() {
		type = new String();
		title = new String();
		href = new String();
	}

}
