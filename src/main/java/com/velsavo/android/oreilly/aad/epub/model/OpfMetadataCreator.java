package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an OPF <code>creator</code> element.
 * 
 */
public class OpfMetadataCreator {

	public String role;
	public String fileAs;
	public String content;
	
	/**
	 * All fields start empty, so reading one never gives null by default.
	 */
	public OpfMetadataCreator() {
		role = new String();
		fileAs = new String();
		content = new String();
	}
}
