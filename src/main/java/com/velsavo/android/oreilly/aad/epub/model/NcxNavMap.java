package com.velsavo.android.oreilly.aad.epub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an NCX <code>navMap</code> element.
 * 
 */
public class NcxNavMap {

	public List<NcxNavPoint> mNavPointList;
	
	/**
	 * Holds top-level navPoints only; the handler sorts this list by playOrder at the end of the
	 * document.
	 */
	public NcxNavMap() {
		mNavPointList = new ArrayList<NcxNavPoint>();
	}
}
