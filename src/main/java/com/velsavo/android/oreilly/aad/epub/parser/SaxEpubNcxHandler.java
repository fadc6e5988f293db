/*
 * Builds an Ncx model from the SAX events of an NCX document. startDocument creates the model;
 * startElement and endElement set or clear boolean flags and push or pop a stack of open nav
 * points; characters appends text to whichever title, author or label the flags select. Each
 * finished nav point is attached to its parent, or to the nav map at the top level, and
 * endDocument sorts only that top-level list by play order. Elements are matched by local name, so
 * the parser must be namespace-aware, as EpubUtilities configures it.
 */
package com.velsavo.android.oreilly.aad.epub.parser;

import com.velsavo.android.oreilly.aad.epub.model.Ncx;
import com.velsavo.android.oreilly.aad.epub.model.NcxNavPoint;
import com.velsavo.android.oreilly.aad.utilities.Debug;

import java.util.Collections;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxEpubNcxHandler extends DefaultHandler {

	private static final String TAG = "SaxEpubNcxHandler";
	private static final boolean LOCAL_LOGV = true;	
	/**
	 * Starting capacity of the nav point stack; deeper nesting doubles it, so opening a navPoint
	 * at depth 10 grows the array from 10 to 20.
	 */
	private static final int MAXNAVPOINTDEPTH = 10;

	/**
	 * Result of the last parse; null until startDocument runs, and replaced by a new model for
	 * every document parsed.
	 */
	public Ncx mNcx;
	
	private boolean inHead = false;
	private boolean inDocTitle = false;
	private boolean inDocAuthor = false;
	private boolean inNavMap = false;
	private boolean inNavLabel = false;
	private boolean inText = false;
	/**
	 * Index of the innermost open navPoint in tmpNavPoint; -1 means none is open, so content
	 * elements and label text outside any nav point are ignored.
	 */
	private int navPointDepth = -1;
	
	/**
	 * Stack of open nav points indexed by depth; entries above navPointDepth are left over from
	 * closed nav points and are overwritten on the next push.
	 */
	private NcxNavPoint tmpNavPoint[]; 
		
	public SaxEpubNcxHandler() {
		tmpNavPoint = new NcxNavPoint[MAXNAVPOINTDEPTH];
	}
	
	@Override
	public void startDocument() throws SAXException {
		mNcx = new Ncx();
	}

	/* Gets called on opening tags like:
	 * <tag>
	 * Can provide attribute(s), when xml was like:
	 * <tag attribute="attributeValue">*/
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		
		if(localName.equals("head"))
			inHead = true;
		
		else if ((inHead == true)
					&& (localName.equals("meta")))
		{
			// A meta without a name attribute gives null and matches no key, because each constant
			// is the receiver of equals; a missing content attribute stores null in the head
			// field.
			String metaName = atts.getValue("name");
			if ("dtb:uid".equals(metaName))
				mNcx.mHead.uid = atts.getValue("content");
			else if ("dtb:depth".equals(metaName))
				mNcx.mHead.depth = atts.getValue("content");
			else if ("dtb:totalPageCount".equals(metaName))
				mNcx.mHead.totalPageCount = atts.getValue("content");
			else if ("dtb:maxPageNumber".equals(metaName))
				mNcx.mHead.maxPageNumber = atts.getValue("content");
		}
			    
		else if(localName.equals("docTitle"))
			inDocTitle = true;
		
		else if(localName.equals("docAuthor"))
			inDocAuthor = true;
		
		else if(localName.equals("navMap"))
			inNavMap = true;
		
		/* NEED TO SUPPORT ARBITRARY DEPTHS */
		else if(localName.equals("navPoint"))
		{
			// Pushes a new nav point; when the new depth reaches the array length, the array is
			// doubled before the store.
			navPointDepth++;
			if (navPointDepth >= tmpNavPoint.length) {
				NcxNavPoint[] grown = new NcxNavPoint[tmpNavPoint.length * 2];
				System.arraycopy(tmpNavPoint, 0, grown, 0, tmpNavPoint.length);
				tmpNavPoint = grown;
			}
			// Missing class, id or playOrder attributes leave these fields null;
			// NcxNavPoint.compareTo sorts a null or non-numeric playOrder after numbered ones.
			tmpNavPoint[navPointDepth] = new NcxNavPoint();
			tmpNavPoint[navPointDepth].classStr = atts.getValue("class");
			tmpNavPoint[navPointDepth].id = atts.getValue("id");
			tmpNavPoint[navPointDepth].playOrder = atts.getValue("playOrder");
			
			if(LOCAL_LOGV)
				Debug.log(TAG, "playorder " + tmpNavPoint[navPointDepth].playOrder);
			if(LOCAL_LOGV)
				Debug.log(TAG, "\tid " + tmpNavPoint[navPointDepth].id);
			if(LOCAL_LOGV)
				Debug.log(TAG, "\tnavPointDepth " + navPointDepth);

		}
		else if (navPointDepth >= 0 
					&& localName.equals("content"))
			tmpNavPoint[navPointDepth].mContent.src = atts.getValue("src");
    
		else if(localName.equals("navLabel"))
			inNavLabel = true;
		
		else if(localName.equals("text"))
			inText = true;
		
		else if ((inHead == true)
					&& (localName.equals("meta")))
			;
	
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		// SAX may deliver one text node in several calls, so each branch appends; if both the
		// title and author flags were set, the title branch wins.
		if(inDocTitle == true
				&& inText == true)
		{
			mNcx.mDocTitle.text += new String(ch, start, length);
		}
		else if(inDocAuthor == true
				&& inText == true)
		{
			mNcx.mDocAuthor.text += new String(ch, start, length);
		}
		else if(navPointDepth >= 0 
				&& inNavLabel == true
				&& inText == true)
		{
			// Label text goes to the innermost open nav point, so a nested label never lands on
			// its parent.
			tmpNavPoint[navPointDepth].mNavLabel.text += new String(ch, start, length);
		}
	}	

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if(localName.equals("head"))
			inHead = false;
		
		else if(localName.equals("docTitle"))
			inDocTitle = false;
		
		else if(localName.equals("docAuthor"))
			inDocAuthor = false;
		
		else if(localName.equals("navMap"))
			inNavMap = false;

		/* NEED TO SUPPORT ARBITRARY DEPTHS */
		else if(localName.equals("navPoint"))
		{
			/* If last item in the array hold a NavPoint on the top level, add it */
			if(navPointDepth == 0)
				mNcx.mNavMap.mNavPointList.add(tmpNavPoint[navPointDepth]);
				/* Else, add the current NavPoint (which is nested inside a higher level one) */
			else if(navPointDepth > 0)
				tmpNavPoint[navPointDepth-1].mNavPointList.add(tmpNavPoint[navPointDepth]);
			// The pop comes after attaching because the attach reads the current depth; at depth 0
			// the point goes to the nav map, otherwise to the point one level up.
			navPointDepth--;
		}
    
		else if(localName.equals("navLabel"))
			inNavLabel = false;
		
		else if(localName.equals("text"))
			inText = false;
	
}
	
	/* Gets called once we hit the end of a document. */
	
	@Override
	public void endDocument() throws SAXException {

		/* sort the outer nav points by playOrder attributes */
	    Collections.sort(mNcx.mNavMap.mNavPointList);
	}
				
}
