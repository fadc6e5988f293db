package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an OPF <code>item</code> element.
 * 
 */
public class OpfManifestItem {

	public String id;
	public String href;
	public String mediaType;

	/**
	 * The id must equal a spine idref for this item's href to be found by the spine helpers.
	 */
	public OpfManifestItem() {
		id = new String();
		href = new String();
		mediaType = new String();
	}
}
