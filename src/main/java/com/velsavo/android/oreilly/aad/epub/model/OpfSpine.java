package com.velsavo.android.oreilly.aad.epub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an OPF <code>spine</code> element.
 * 
 */
public class OpfSpine {

	public String ncx;
	public List<OpfSpineItemRef> mSpineItemRefList;

	/**
	 * Both start empty; a spine with no itemrefs yields empty lists from the spine helpers.
	 */
	public OpfSpine() {
		ncx = new String();
		mSpineItemRefList = new ArrayList<OpfSpineItemRef>();
	}

}
