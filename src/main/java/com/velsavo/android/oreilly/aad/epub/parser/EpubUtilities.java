package com.velsavo.android.oreilly.aad.epub.parser;

import android.content.res.AssetManager;
import android.util.Log;

import com.velsavo.android.oreilly.aad.epub.model.Ncx;
import com.velsavo.android.oreilly.aad.epub.model.NcxNavPoint;
import com.velsavo.android.oreilly.aad.epub.model.Opf;
import com.velsavo.android.oreilly.aad.epub.model.OpfManifestItem;
import com.velsavo.android.oreilly.aad.epub.model.OpfSpineItemRef;
import com.velsavo.android.oreilly.aad.utilities.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Utilities for parsing an EPUB book.
 *
 */
public class EpubUtilities {

	private static final String TAG = "EpubUtility";
	/**
	 * Controls only the Debug.log calls; the error paths log with Log.e regardless.
	 */
	private static final boolean LOCAL_LOGV = true;

	/* Resolves every external entity to an empty document so parsed books cannot pull in outside resources */
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// An empty source is returned rather than null, because with null the parser would
			// fetch the systemId itself.
			return new InputSource(new StringReader(""));
		}
	};

	/**
	 * Parses an epub's container XML file. The container XML file is located at
	 * META-INF/container.xml inside of every epub.
	 * 
	 * @return OEBPS/myepub.ofp (sample file name)
	 */
	public static String epubParseContainerXml(File file)
			throws IOException, SAXException, ParserConfigurationException {

		// Failures reach the caller as exceptions here, unlike epubParseOfp and epubParseNcx,
		// which log the failure and return null.
		if (LOCAL_LOGV)
			Debug.log(TAG, "epubParseContainerXml()");

		String containerXmlPath = "META-INF/container.xml";
		String opfPath = null;

		if (LOCAL_LOGV)
			Debug.log(TAG, file.getPath() + " " + file.isDirectory() + " " + file.isFile() + " ");

		// file must be the unpacked book's root directory. A missing container.xml makes the
		// FileInputStream below throw FileNotFoundException, which goes to the caller.
		File containerXmlFile = new File(file, containerXmlPath);
		if (LOCAL_LOGV)
			Debug.log(TAG, "Container.xml exists");

		InputStream epubContainerXmlFsInputStream = new FileInputStream(containerXmlFile);

		SAXParserFactory mySaxParserFactory = SAXParserFactory.newInstance();
		mySaxParserFactory.setNamespaceAware(true);
		SAXParser mySaxParser = mySaxParserFactory.newSAXParser();
		XMLReader myXmlReader = mySaxParser.getXMLReader();
		// Must be set before parse, so that DTD and entity references in the container resolve to
		// nothing.
		myXmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		SaxEpubContainerXmlHandler myEpubContainerXmlHandler = new SaxEpubContainerXmlHandler();
		myXmlReader.setContentHandler(myEpubContainerXmlHandler);
		myXmlReader.parse(new InputSource(epubContainerXmlFsInputStream));

		opfPath = myEpubContainerXmlHandler.opfPath.toString();

		return opfPath;

	}

	/**
	 * Parses an epub's container XML file. The container XML file is located at
	 * META-INF/container.xml inside of every epub.
	 * 
	 * @return OEBPS/myepub.ofp (sample file name)
	 */
	public static String epubParseContainerXml(AssetManager am, String file)
			throws IOException, SAXException, ParserConfigurationException {

		if (LOCAL_LOGV)
			Debug.log(TAG, "epubParseContainerXml()");

		String opfPath = null;

		if (LOCAL_LOGV)
			Debug.log(TAG, "Container.xml exists");

		// Here file is the asset path of container.xml itself, not the book's root.
		InputStream epubContainerXmlFsInputStream = am.open(file);

		SAXParserFactory mySaxParserFactory = SAXParserFactory.newInstance();
		mySaxParserFactory.setNamespaceAware(true);
		SAXParser mySaxParser = mySaxParserFactory.newSAXParser();
		XMLReader myXmlReader = mySaxParser.getXMLReader();
		myXmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
		SaxEpubContainerXmlHandler myEpubContainerXmlHandler = new SaxEpubContainerXmlHandler();
		myXmlReader.setContentHandler(myEpubContainerXmlHandler);
		myXmlReader.parse(new InputSource(epubContainerXmlFsInputStream));

		opfPath = myEpubContainerXmlHandler.opfPath.toString();

		return opfPath;
	}

	/**
	 * Parses an epub's OPF file. The OPF file, as returned by
	 * epubParseContainerXml() (i.e. /OEBPS/myepub.ofp), is located at
	 * a path such as /OEBPS/myepub.ofp inside of the epub.
	 * 
	 * @return Opf object containing data from given OPF file
	 */
	public static Opf epubParseOfp(File file) {

		if (LOCAL_LOGV)
			Debug.log(TAG, "epubParseOfp()");

		// Stays null on any configuration, parse or I/O failure; callers must check for null.
		Opf myOpf = null;

		try {

			InputStream epubOtfFsInputStream = new FileInputStream(file);

			SAXParserFactory mySaxParserFactory = SAXParserFactory.newInstance();
			mySaxParserFactory.setNamespaceAware(true);
			SAXParser mySaxParser = mySaxParserFactory.newSAXParser();
			XMLReader myXmlReader = mySaxParser.getXMLReader();
			myXmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			SaxEpubOpfHandler myEpubOpfHandler = new SaxEpubOpfHandler();
			myXmlReader.setContentHandler(myEpubOpfHandler);
			myXmlReader.parse(new InputSource(epubOtfFsInputStream));

			myOpf = myEpubOpfHandler.mOpf;

		} catch (ParserConfigurationException e) {
			Log.e(TAG, "parseOpf() ParserConfigurationException " + e);
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e(TAG, "parseOpf() SAXException " + e);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			// This catch must come before IOException, its superclass, or the code will not
			// compile.
			Log.e(TAG, "parseOpf() FileNotFoundException " + e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "parseOpf() IOException " + e);
			e.printStackTrace();
		}

		return myOpf;
	}

	/**
	 * Parses an epub's OPF file. The OPF file, as returned by
	 * epubParseContainerXml() (i.e. /OEBPS/myepub.ofp), is located at
	 * a path such as /OEBPS/myepub.ofp inside of the epub.
	 * 
	 * @return Opf object containing data from given OPF file
	 */
	public static Opf epubParseOfp(AssetManager am, String file) {

		if (LOCAL_LOGV)
			Debug.log(TAG, "epubParseOfp()");

		Opf myOpf = null;

		try {

			// An asset path relative to the assets root, not a filesystem path as in the File
			// overload.
			InputStream epubOtfFsInputStream = am.open(file);
			SAXParserFactory mySaxParserFactory = SAXParserFactory.newInstance();
			mySaxParserFactory.setNamespaceAware(true);
			SAXParser mySaxParser = mySaxParserFactory.newSAXParser();
			XMLReader myXmlReader = mySaxParser.getXMLReader();
			myXmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			SaxEpubOpfHandler myEpubOpfHandler = new SaxEpubOpfHandler();
			myXmlReader.setContentHandler(myEpubOpfHandler);
			myXmlReader.parse(new InputSource(epubOtfFsInputStream));

			myOpf = myEpubOpfHandler.mOpf;

		} catch (ParserConfigurationException e) {
			Log.e(TAG, "parseOpf() ParserConfigurationException " + e);
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e(TAG, "parseOpf() SAXException " + e);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "parseOpf() FileNotFoundException " + e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "parseOpf() IOException " + e);
			e.printStackTrace();
		}

		return myOpf;
	}

	/**
	 * Parses an epub's NCX file. The NCX file is located at a path such as
	 * /OEBPS/myepub.ncx inside of the epub.
	 * 
	 * @param file
	 * @return Ncx object containing data from given NCX file
	 */
	public static Ncx epubParseNcx(File file) {

		if (LOCAL_LOGV)
			Debug.log(TAG, "parseNcx()");

		// Stays null if parsing fails. A returned Ncx always has non-null head, title, author and
		// navMap objects.
		Ncx myNcx = null;

		try {

			InputStream epubNcxFsInputStream = new FileInputStream(file);

			SAXParserFactory mySaxParserFactory = SAXParserFactory.newInstance();
			mySaxParserFactory.setNamespaceAware(true);
			SAXParser mySaxParser = mySaxParserFactory.newSAXParser();
			XMLReader myXmlReader = mySaxParser.getXMLReader();
			myXmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			SaxEpubNcxHandler myEpubNcxHandler = new SaxEpubNcxHandler();
			myXmlReader.setContentHandler(myEpubNcxHandler);
			myXmlReader.parse(new InputSource(epubNcxFsInputStream));

			myNcx = myEpubNcxHandler.mNcx;

		} catch (ParserConfigurationException e) {
			Log.e(TAG, "parseNcx() ParserConfigurationException " + e);
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e(TAG, "parseNcx() SAXException " + e);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "parseNcx() FileNotFoundException " + e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "parseNcx() IOException " + e);
			e.printStackTrace();
		}

		return myNcx;
	}

	/**
	 * Parses an epub's NCX file. The NCX file is located at a path such as
	 * /OEBPS/myepub.ncx inside of the epub.
	 * 
	 * @param file
	 * @return Ncx object containing data from given NCX file
	 */
	public static Ncx epubParseNcx(AssetManager am, String file) {

		if (LOCAL_LOGV)
			Debug.log(TAG, "parseNcx()");

		// Same contract as the File overload: null on any failure.
		Ncx myNcx = null;

		try {

			InputStream epubNcxFsInputStream = am.open(file);
			SAXParserFactory mySaxParserFactory = SAXParserFactory.newInstance();
			mySaxParserFactory.setNamespaceAware(true);
			SAXParser mySaxParser = mySaxParserFactory.newSAXParser();
			XMLReader myXmlReader = mySaxParser.getXMLReader();
			myXmlReader.setEntityResolver(NO_EXTERNAL_ENTITIES);
			SaxEpubNcxHandler myEpubNcxHandler = new SaxEpubNcxHandler();
			myXmlReader.setContentHandler(myEpubNcxHandler);
			myXmlReader.parse(new InputSource(epubNcxFsInputStream));

			myNcx = myEpubNcxHandler.mNcx;

		} catch (ParserConfigurationException e) {
			Log.e(TAG, "parseNcx() ParserConfigurationException " + e);
			e.printStackTrace();
		} catch (SAXException e) {
			Log.e(TAG, "parseNcx() SAXException " + e);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "parseNcx() FileNotFoundException " + e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "parseNcx() IOException " + e);
			e.printStackTrace();
		}

		return myNcx;
	}

	/**
	 * Returns an array of book chapter titles from a given NCX object.
	 * 
	 * @param Ncx
	 *            object
	 * @return ArrayList containing chapter titles (i.e. ["Chapter 1", "Chapter
	 *         2", ... "Appendix A", "Appendix B", etc.]). An empty list is
	 *         returned if no NavPoints are parsed by Ncx object.
	 */
	public static ArrayList<String> buildNcxTocLabelList(Ncx myNcx) {
		// The label, content and depth lists all use the same depth-first pre-order walk, so index
		// i in each refers to the same navPoint.
		ArrayList<String> myToc = new ArrayList<String>();
		epubNcx_buildTocLabelListIter(myNcx.mNavMap.mNavPointList, myToc);
		return myToc;
	}

	/**
	 * Each point is added before its children. Example: A containing B and C, followed by D, gives
	 * [A, B, C, D]. Only the top level is sorted by playOrder; nested points keep document order.
	 */
	private static void epubNcx_buildTocLabelListIter(List<NcxNavPoint> myNavPoints, ArrayList<String> myToc) {
		Iterator<NcxNavPoint> myEpubNcxNavPointiterator = myNavPoints.iterator();
		while (myEpubNcxNavPointiterator.hasNext() == true) {
			NcxNavPoint tmpMyNcxNavPoint = myEpubNcxNavPointiterator.next();
			myToc.add(tmpMyNcxNavPoint.mNavLabel.text);
			epubNcx_buildTocLabelListIter(tmpMyNcxNavPoint.mNavPointList, myToc);
		}
	}

	/**
	 * Returns an array of contents associated with NavPoints defined in a given NCX object.
	 * 
	 * @param Ncx object
	 * @return ArrayList containing content (i.e. ["xhtml/000.xhtml", "xhtml/002.xhtml", "xhtml/003.xxhtml", etc.]. An empty
	 *         list is returned if no NavPoints are parsed by Ncx object.
	 */
	public static ArrayList<String> buildNcxTocContentList(Ncx myNcx) {
		ArrayList<String> myToc = new ArrayList<String>();
		epubNcxBuildTocContentListIter(myNcx.mNavMap.mNavPointList, myToc);
		return myToc;
	}

	/**
	 * Entries can be null when a content element had no src attribute.
	 */
	private static void epubNcxBuildTocContentListIter(List<NcxNavPoint> myNavPoints, ArrayList<String> myToc) {
		Iterator<NcxNavPoint> myEpubNcxNavPointiterator = myNavPoints.iterator();
		while (myEpubNcxNavPointiterator.hasNext() == true) {
			NcxNavPoint tmpMyNcxNavPoint = myEpubNcxNavPointiterator.next();
			myToc.add(tmpMyNcxNavPoint.mContent.src);
			epubNcxBuildTocContentListIter(tmpMyNcxNavPoint.mNavPointList, myToc);
		}
	}

	/**
	 * Returns an array of depths associated with NavPoints parsed from a given NCX object.
	 * 
	 * @param Ncx object
	 * @return ArrayList containing depths (i.e. [0, 1, 2, etc.]. An empty list is returned if no
	 *         NavPoints are parsed by Ncx object.
	 */
	public static ArrayList<Integer> buildNcxTocDepthList(Ncx myNcx) {
		ArrayList<Integer> myToc = new ArrayList<Integer>();
		// Top-level points get depth 0.
		epubNcxBuildTocDepthListIter(0, myNcx.mNavMap.mNavPointList, myToc);
		return myToc;
	}

	/**
	 * Example: A containing B and C, followed by D, gives [0, 1, 1, 0], which lines up with the
	 * label list.
	 */
	private static void epubNcxBuildTocDepthListIter(int currentDepth, List<NcxNavPoint> myNavPoints,
			ArrayList<Integer> myToc) {
		Iterator<NcxNavPoint> myEpubNcxNavPointiterator = myNavPoints.iterator();
		while (myEpubNcxNavPointiterator.hasNext() == true) {
			NcxNavPoint tmpMyNcxNavPoint = myEpubNcxNavPointiterator.next();
			myToc.add(currentDepth);
			epubNcxBuildTocDepthListIter(currentDepth + 1, tmpMyNcxNavPoint.mNavPointList, myToc);
		}
	}

	/**
	 * Returns an array of manifest hrefs for the spine items of a given Opf object.
	 * 
	 * @param Opf
	 *            object
	 * @return ArrayList containing hrefs in spine order. An empty list is
	 *         returned if no spine items match a manifest item.
	 */
	public static ArrayList<String> buildOpfSpineHrefList(Opf myOpf) {

		ArrayList<String> myHrefList = new ArrayList<String>();

		// The result follows spine order. Spine items with no matching manifest item are skipped,
		// so index i need not be spine index i. getOpfSpineHashMap keeps one entry per spine item.
		for (OpfSpineItemRef myOpfSpineItemRef : myOpf.mSpine.mSpineItemRefList) {
			for (OpfManifestItem myOpfManifestItem : myOpf.mManifest.mManifestItemList) {
				// The first manifest item with a matching id wins and later duplicates are
				// ignored. Cost is spine size times manifest size.
				if (myOpfSpineItemRef.idref.equals(myOpfManifestItem.id)) {
					myHrefList.add(myOpfManifestItem.href);
					break;
				}
			}
		}

		return myHrefList;
	}

	/**
	 * Returns a data structure that matches fields of {@link NcxNavPoint} to
	 * facilitate use with SimpleAdapter class and ListView instances.
	 * 
	 * @param Ncx
	 *            object
	 * @return ArrayList of HashMaps, each of which correlates with a
	 *         NcxNavPoint object. The Map keys are field
	 *         names representing all data fields associated with the
	 *         NcxNavPoint class (i.e. "id", "classStr", "playOrder", etc.).
	 */
	public static List<Map<String, Object>> getNcxHashMap(Ncx myNcx) {

		List<Map<String, Object>> myHashMap = new ArrayList<Map<String, Object>>();

		Debug.log(TAG, "getHashMap");

		getNcxNavPointHashMap(myHashMap, myNcx.mNavMap.mNavPointList);

		return myHashMap;
	}

	/**
	 * Returns the hash map for the passed in NavPoint List.
	 * 
	 * @param map
	 *            - - The hash map will be placed into this list
	 * @param navList
	 *            - - The list of NavPoints.
	 */
	private static void getNcxNavPointHashMap(List<Map<String, Object>> map, List<NcxNavPoint> navList) {

		if (navList.size() != 0) {
			Iterator<NcxNavPoint> myEpubNcxNavPointiterator = navList.iterator();
			while (myEpubNcxNavPointiterator.hasNext() == true) {
				NcxNavPoint tmpEpubNavPoint = myEpubNcxNavPointiterator.next();

				Map<String, Object> tmp = new HashMap<String, Object>();
				// Values may be null when the matching attribute was absent from the navPoint.
				tmp.put("id", tmpEpubNavPoint.id);
				tmp.put("playOrder", tmpEpubNavPoint.playOrder);
				tmp.put("classStr", tmpEpubNavPoint.classStr);
				tmp.put("navLabel", tmpEpubNavPoint.mNavLabel.text);
				tmp.put("content", tmpEpubNavPoint.mContent.src);

				// Children nest under "navMap" in the same shape, so the result is a tree rather
				// than a flat list; an empty list marks a leaf.
				List<Map<String, Object>> tmpMap = new ArrayList<Map<String, Object>>();
				getNcxNavPointHashMap(tmpMap, tmpEpubNavPoint.mNavPointList);
				tmp.put("navMap", tmpMap);
				map.add(tmp);
			}
		}

	}

	/**
	 * Returns a data structure that matches fields of {@link OpfSpineItemRef}
	 * to facilitate use with SimpleAdapter class and ListView instances.
	 * 
	 * @param Opf
	 *            object
	 * @return ArrayList of HashMaps, each of which represents a field from a
	 *         given child of the OPF <spine> tag. The Map keys are field names
	 *         and values.
	 */
	public static List<Map<String, Object>> getOpfSpineHashMap(Opf myOpf) {

		List<Map<String, Object>> myHashMap = new ArrayList<Map<String, Object>>();

		Debug.log(TAG, "getSpineHashMap");

		for (OpfSpineItemRef myOpfSpineItemRef : myOpf.mSpine.mSpineItemRefList) {

			Map<String, Object> tmp = new HashMap<String, Object>();

			tmp.put("idref", myOpfSpineItemRef.idref);
			// Stored as a boxed Boolean.
			tmp.put("linear", myOpfSpineItemRef.linear);

			// Stays null when no manifest item matches, so every spine item still yields one map,
			// unlike buildOpfSpineHrefList.
			String href = null;
			for (OpfManifestItem myOpfManifestItem : myOpf.mManifest.mManifestItemList) {
				if (myOpfManifestItem.id.equals(myOpfSpineItemRef.idref)) {
					href = myOpfManifestItem.href;
					break;
				}
			}
			tmp.put("href", href);

			myHashMap.add(tmp);
		}

		return myHashMap;
	}

	/**
	 * Returns a data structure that matches fields of {@link OpfManifestItem}
	 * to facilitate use with SimpleAdapter class and ListView instances.
	 * 
	 * @param Ofp
	 *            object
	 * @return ArrayList of HashMaps, each of which represents a field from a
	 *         given child of the OPF <manifest> tag. The Map keys are field
	 *         names and values.
	 */
	public static List<Map<String, Object>> getManifestHashMap(Opf opf) {

		// One map per manifest item, in manifest order, with no filtering.
		List<Map<String, Object>> map = new ArrayList<Map<String, Object>>();

		Debug.log(TAG, "getSpineHashMap");

		for (OpfManifestItem tmpManifestItem : opf.mManifest.mManifestItemList) {

			Map<String, Object> tmp = new HashMap<String, Object>();
			tmp.put("id", tmpManifestItem.id);
			tmp.put("href", tmpManifestItem.href);
			tmp.put("mediaType", tmpManifestItem.mediaType);
			map.add(tmp);
		}

		return map;
	}

}
