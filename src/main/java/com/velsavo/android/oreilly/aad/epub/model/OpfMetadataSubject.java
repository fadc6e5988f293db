package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an OPF <code>dc:subject</code> element.
 * 
 */
public class OpfMetadataSubject {

	public String content;
	
	/**
	 * Starts empty, so reading it never gives null by default.
	 */
	public OpfMetadataSubject() {
		content = new String();
	}
}
