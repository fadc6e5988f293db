package com.velsavo.android.oreilly.aad.epub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an NCX <code>navPoint</code> element.
 * 
 */
public class NcxNavPoint implements Comparable<NcxNavPoint> {

	public String classStr;
	public String id;
	public String playOrder;
	public NcxNavLabel mNavLabel;
	public NcxContent mContent;
	public List<NcxNavPoint> mNavPointList;
	
	/**
	 * The handler replaces these empty defaults with attribute values, which are null when the
	 * attribute is absent.
	 */
	public NcxNavPoint() {
		classStr = new String();
		id = new String();
		playOrder = new String();
		mNavLabel = new NcxNavLabel();
		mContent = new NcxContent();
		mNavPointList = new ArrayList<NcxNavPoint>();
	}

	/* Used to sort by playOrder (for tables of contents) */
	@Override
	public int compareTo(NcxNavPoint another) {
		
		// Compares numerically, so "9" sorts before "10". Unparsable values all become
		// Integer.MAX_VALUE and tie, and Collections.sort keeps them in document order.
		Integer myNcxNavPointPlayOrder = parsePlayOrder(playOrder);
		Integer anotherNcxNavPointPlayOrder = parsePlayOrder(another.playOrder);
		
		return myNcxNavPointPlayOrder.compareTo(anotherNcxNavPointPlayOrder);
	}

	/* Missing or non-numeric playOrder values sort after numbered ones */
	private static Integer parsePlayOrder(String value) {
		if (value == null)
			return Integer.MAX_VALUE;
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}
}
