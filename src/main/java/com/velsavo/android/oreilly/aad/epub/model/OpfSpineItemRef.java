package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an OPF <code>itemref</code> element.
 * 
 */
public class OpfSpineItemRef {

	public String idref;
	public boolean linear;

	/**
	 * An itemref counts as linear unless it is explicitly set to false.
	 */
	public OpfSpineItemRef() {
		idref = new String();
		linear = true;
	}
}
