package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an OPF <code>dc:contributor</code> element.
 * 
 */
public class OpfMetadataContributor {

	public String role;
	public String fileAs;
	public String content;
	
	/**
	 * All fields start empty, so reading one never gives null by default.
	 */
	public OpfMetadataContributor() {
		role = new String();
		fileAs = new String();
		content = new String();
	}
}
