package com.velsavo.android.oreilly.aad.epub.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the OPF path from an EPUB's META-INF/container.xml: the full-path of the first rootfile.
 */
public class SaxEpubContainerXmlHandler extends DefaultHandler {

	public StringBuilder opfPath = new StringBuilder();

	private boolean found = false;

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		if (!found && localName.equals("rootfile")) {
			String fullPath = atts.getValue("full-path");
			if (fullPath != null) {
				opfPath.append(fullPath);
				found = true;
			}
		}
	}
}
