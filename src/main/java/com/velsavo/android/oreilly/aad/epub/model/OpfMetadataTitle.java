package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an OPF <code>dc:title</code> element.
 * 
 */
public class OpfMetadataTitle {

	public String content;

	public OpfMetadataTitle() {
		// Starts empty, so reading it never gives null by default.
		content = new String();
	}
}
