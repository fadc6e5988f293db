package com.velsavo.android.oreilly.aad.epub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an OPF <code>guide</code> element.
 * 
 */
public class OpfGuide {

	public List<OpfGuideReference> mGuideReferenceList;

	/**
	 * Starts empty, so a book without a guide yields an empty list.
	 */
	public OpfGuide() {
		mGuideReferenceList = new ArrayList<OpfGuideReference>();
	}
	
}
