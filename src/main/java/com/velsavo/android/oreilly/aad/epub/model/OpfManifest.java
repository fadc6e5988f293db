package com.velsavo.android.oreilly.aad.epub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an OPF <code>manifest</code> element.
 * 
 */
public class OpfManifest {
	
	public List<OpfManifestItem> mManifestItemList;
	
	/**
	 * Starts empty; spine lookups over it then simply find no match.
	 */
	public OpfManifest() {
		mManifestItemList = new ArrayList<OpfManifestItem>();
	}

}
