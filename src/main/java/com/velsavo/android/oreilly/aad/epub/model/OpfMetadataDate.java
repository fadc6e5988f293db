package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an OPF <code>dc:date</code> element.
 * 
 */
public class OpfMetadataDate {

	public String event;
	public String content;
	
	/**
	 * Both fields start empty, so reading one never gives null by default.
	 */
	public OpfMetadataDate() {
		event = new String();
		content = new String();
	}
}
