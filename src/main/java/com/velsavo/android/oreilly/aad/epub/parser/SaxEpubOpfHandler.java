/*
 * Builds an Opf model from an EPUB package (OPF) document as a SAX parser streams it.
 * startDocument creates a fresh Opf in mOpf. startElement sets one boolean flag per open element
 * and creates a temporary model object. characters appends text to whichever object the set flag
 * points at, and endElement clears the flag and files the object into its list. Manifest items,
 * spine itemrefs and guide references carry their data in attributes, so they go straight into
 * mOpf when their start tag is read. Elements are matched by local name alone, so the parser has
 * to be namespace-aware for localName and the namespaced attribute lookups to be filled in.
 */
package com.velsavo.android.oreilly.aad.epub.parser;

import com.velsavo.android.oreilly.aad.epub.model.Opf;
import com.velsavo.android.oreilly.aad.epub.model.OpfGuideReference;
import com.velsavo.android.oreilly.aad.epub.model.OpfManifestItem;
import com.velsavo.android.oreilly.aad.epub.model.OpfMetadata;
import com.velsavo.android.oreilly.aad.epub.model.OpfMetadataContributor;
import com.velsavo.android.oreilly.aad.epub.model.OpfMetadataCreator;
import com.velsavo.android.oreilly.aad.epub.model.OpfMetadataDate;
import com.velsavo.android.oreilly.aad.epub.model.OpfMetadataSubject;
import com.velsavo.android.oreilly.aad.epub.model.OpfMetadataTitle;
import com.velsavo.android.oreilly.aad.epub.model.OpfSpineItemRef;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxEpubOpfHandler extends DefaultHandler {

    /**
     * Namespace URI of the opf: attributes on creator, contributor and date; looking up by this
     * URI matches whatever prefix the document binds to it.
     */
    private static final String OPF_NAMESPACE = "http://www.idpf.org/2007/opf";

    /**
     * Result of the parse, readable once parsing ends; replaced by a new Opf at each
     * startDocument.
     */
    public Opf mOpf;
    /**
     * Metadata collected while inside the metadata element; it is handed to mOpf only when
     * metadata closes.
     */
    private OpfMetadata tmpOpfMetadata;
    /**
     * Objects for the repeatable metadata elements; each is created on its start tag, filled by
     * characters and added to its list on its end tag.
     */
    private OpfMetadataTitle tmpOpfMetadataTitle;
    private OpfMetadataCreator tmpOpfMetadataCreator;
    private OpfMetadataSubject tmpOpfMetadataSubject;
    private OpfMetadataContributor tmpOpfMetadataContributor;
    private OpfMetadataDate tmpOpfMetadataDate;
    /**
     * Each flag is true between the start and end tag of its element. Metadata child flags are
     * only set while inMetadata is true, and characters tests them in a fixed order, so text goes
     * to the first open one it finds.
     */
    private boolean inMetadata = false;
    private boolean inMetadataTitle = false;
    private boolean inMetadataCreator = false;
    private boolean inMetadataSubject = false;
    private boolean inMetadataDescription = false;
    private boolean inMetadataPublisher = false;
    private boolean inMetadataContributor = false;
    private boolean inMetadataDate = false;
    private boolean inMetadataType = false;
    private boolean inMetadataFormat = false;
    private boolean inMetadataIdentifier = false;
    private boolean inMetadataSource = false;
    private boolean inMetadataLanguage = false;
    private boolean inMetadataRelation = false;
    private boolean inMetadataCoverage = false;
    private boolean inMetadataRights = false;
    /**
     * Scope flags for the other three top-level sections; they decide whether item, itemref and
     * reference elements are recorded.
     */
    private boolean inManifest = false;
    private boolean inSpine = false;
    private boolean inGuide = false;

    @Override
    public void startDocument() throws SAXException {
        // A fresh model per document, so a second parse with this handler does not append to the
        // previous result.
        mOpf = new Opf();
    }

    @Override
    public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException {
        
        // The chain is tested in order and at most one branch runs per element. Section tags are
        // matched without a scope check, while every child tag needs its section flag, so an
        // element named title outside metadata, for example, is ignored.
        if (localName.equals("metadata")) {
            
            inMetadata = true;
            tmpOpfMetadata = new OpfMetadata();
            
        } else if (inMetadata && localName.equals("title")) {
            
            inMetadataTitle = true;
            // Text arrives later through characters; the object is filed into the title list only
            // on the end tag.
            tmpOpfMetadataTitle = new OpfMetadataTitle();

        } else if (inMetadata && localName.equals("creator")) {
            
            inMetadataCreator = true;
            tmpOpfMetadataCreator = new OpfMetadataCreator();
            // Read in the OPF namespace, as in opf:role and opf:file-as. A missing attribute gives
            // null.
            tmpOpfMetadataCreator.role = attributes.getValue(OPF_NAMESPACE, "role");
            tmpOpfMetadataCreator.fileAs = attributes.getValue(OPF_NAMESPACE, "file-as");

        } else if (inMetadata && localName.equals("subject")) {
            
            inMetadataSubject = true;
            tmpOpfMetadataSubject = new OpfMetadataSubject();

        } else if (inMetadata && localName.equals("description")) {
            
            // Description, publisher and the other single-valued fields have no object of their
            // own; their text goes straight into tmpOpfMetadata.
            inMetadataDescription = true;

        } else if (inMetadata && localName.equals("publisher")) {
            
            inMetadataPublisher = true;

        } else if (inMetadata && localName.equals("contributor")) {
            
            inMetadataContributor = true;
            tmpOpfMetadataContributor = new OpfMetadataContributor();
            // Same namespaced role and file-as lookups as for creator.
            tmpOpfMetadataContributor.role = attributes.getValue(OPF_NAMESPACE, "role");
            tmpOpfMetadataContributor.fileAs = attributes.getValue(OPF_NAMESPACE, "file-as");

        } else if (inMetadata && localName.equals("date")) {
            
            inMetadataDate = true;
            tmpOpfMetadataDate = new OpfMetadataDate();
            // event is also read from the OPF namespace, so an unprefixed event attribute gives
            // null.
            tmpOpfMetadataDate.event = attributes.getValue(OPF_NAMESPACE, "event");

        } else if (inMetadata && localName.equals("type")) {
            
            inMetadataType = true;

        } else if (inMetadata && localName.equals("format")) {
            
            inMetadataFormat = true;

        } else if (inMetadata && localName.equals("identifier")) {
            
            inMetadataIdentifier = true;

        } else if (inMetadata && localName.equals("source")) {
            
            inMetadataSource = true;

        } else if (inMetadata && localName.equals("language")) {
            
            inMetadataLanguage = true;
            
        } else if (inMetadata && localName.equals("relation")) {
            
            inMetadataRelation = true;

        } else if (inMetadata && localName.equals("coverage")) {
            
            inMetadataCoverage = true;

        } else if (inMetadata && localName.equals("rights")) {
            
            inMetadataRights = true;
            
        } else if (localName.equals("manifest")) {
            
            inManifest = true;

        } else if (inManifest && localName.equals("item")) {
            
            OpfManifestItem newItem = new OpfManifestItem();
            // These are looked up by qualified name, so only the plain unprefixed id, href and
            // media-type attributes match. The item is complete at its start tag and nothing
            // happens at its end tag.
            newItem.id = attributes.getValue("id");
            newItem.href = attributes.getValue("href");
            newItem.mediaType = attributes.getValue("media-type");

            mOpf.mManifest.mManifestItemList.add(newItem);
            
        } else if (localName.equals("spine")) {
            
            inSpine = true;
            // The toc attribute, which in OPF 2 names the manifest id of the NCX table of
            // contents, is kept as the spine's ncx.
            mOpf.mSpine.ncx = attributes.getValue("toc");

        } else if (inSpine && localName.equals("itemref")) {
            
            OpfSpineItemRef newItemRef = new OpfSpineItemRef();
            newItemRef.idref = attributes.getValue("idref");
            
            // Only the exact string no makes the entry non-linear: linear="no" gives false, while
            // "yes" or "NO" both give true. Without the attribute, linear keeps the value an
            // OpfSpineItemRef starts with.
            String linear = attributes.getValue("linear");
            if (linear != null) {
                newItemRef.linear = !linear.equals("no");
            }
            
            // Entries are appended in document order, which keeps the reading order of the spine.
            mOpf.mSpine.mSpineItemRefList.add(newItemRef);
         
        } else if (localName.equals("guide")) {
            
            inGuide = true;
        
        } else if (inGuide && localName.equals("reference")) {
            
            // Like manifest items, guide references are filled from attributes and added at once.
            OpfGuideReference newRef = new OpfGuideReference();
            newRef.type = attributes.getValue("type");
            newRef.title = attributes.getValue("title");
            newRef.href = attributes.getValue("href");         

            mOpf.mGuide.mGuideReferenceList.add(newRef);
        }
    }

    /**
     * SAX may split one element's text across several calls, so each branch appends the chunk with
     * += rather than assigning it. Text outside any flagged metadata element, such as whitespace
     * between tags in the manifest, is dropped.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        if (inMetadata && inMetadataTitle) {
            
            tmpOpfMetadataTitle.content += new String(ch, start, length);
            
        } else if (inMetadata && inMetadataCreator) {
            
            tmpOpfMetadataCreator.content += new String(ch, start, length);

        } else if (inMetadata && inMetadataSubject) {
            
            tmpOpfMetadataSubject.content += new String(ch, start, length);

        } else if (inMetadata && inMetadataDescription) {
            
            tmpOpfMetadata.description += new String(ch, start, length);

        } else if (inMetadata && inMetadataPublisher) {
            
            tmpOpfMetadata.publisher += new String(ch, start, length);

        } else if (inMetadata && inMetadataContributor) {
            
            tmpOpfMetadataContributor.content += new String(ch, start, length);

        } else if (inMetadata && inMetadataDate) {
            
            tmpOpfMetadataDate.content += new String(ch, start, length);

        } else if (inMetadata && inMetadataType) {
            
            tmpOpfMetadata.type += new String(ch, start, length);

        } else if (inMetadata && inMetadataFormat) {
            
            tmpOpfMetadata.format += new String(ch, start, length);

        } else if (inMetadata && inMetadataIdentifier) {
            
            tmpOpfMetadata.identifier += new String(ch, start, length);

        } else if (inMetadata && inMetadataSource) {
            
            tmpOpfMetadata.source += new String(ch, start, length);

        } else if (inMetadata && inMetadataLanguage) {
            
            tmpOpfMetadata.language += new String(ch, start, length);

        } else if (inMetadata && inMetadataRelation) {
            
            tmpOpfMetadata.relation += new String(ch, start, length);

        } else if (inMetadata && inMetadataCoverage) {
            
            tmpOpfMetadata.coverage += new String(ch, start, length);
            
        } else if (inMetadata && inMetadataRights) {
            
            tmpOpfMetadata.rights += new String(ch, start, length);
        }
    }

    /**
     * Mirrors startElement: it clears the flag of the closing element and, for repeatable
     * metadata, adds the finished object to its list in tmpOpfMetadata. item, itemref and
     * reference have no branch here because they were stored on their start tags.
     */
    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        
        if (localName.equals("metadata")) {
            
            inMetadata = false;
            // mOpf.mMetadata is assigned only here, so a document without a metadata end tag
            // leaves whatever value Opf starts with.
            mOpf.mMetadata = tmpOpfMetadata;
            
        } else if (inMetadata && localName.equals("title")) {
            
            inMetadataTitle = false;
            // Titles, creators, subjects, contributors and dates keep document order in their
            // lists.
            tmpOpfMetadata.mTitleList.add(tmpOpfMetadataTitle);

        } else if (inMetadata && localName.equals("creator")) {
            
            inMetadataCreator = false;
            tmpOpfMetadata.mCreatorList.add(tmpOpfMetadataCreator);

        } else if (inMetadata && localName.equals("subject")) {
            
            inMetadataSubject = false;
            tmpOpfMetadata.mSubjectList.add(tmpOpfMetadataSubject);

        } else if (inMetadata && localName.equals("description")) {
            
            // Single-valued fields need only their flag cleared; their text is already in
            // tmpOpfMetadata.
            inMetadataDescription = false;

        } else if (inMetadata && localName.equals("publisher")) {
            
            inMetadataPublisher = false;

        } else if (inMetadata && localName.equals("contributor")) {
            
            inMetadataContributor = false;
            tmpOpfMetadata.mContributorList.add(tmpOpfMetadataContributor);

        } else if (inMetadata && localName.equals("date")) {
            
            inMetadataDate = false;
            tmpOpfMetadata.mDateList.add(tmpOpfMetadataDate);

        } else if (inMetadata && localName.equals("type")) {
            
            inMetadataType = false;

        } else if (inMetadata && localName.equals("format")) {
            
            inMetadataFormat = false;

        } else if (inMetadata && localName.equals("identifier")) {
            
            inMetadataIdentifier = false;

        } else if (inMetadata && localName.equals("source")) {
            
            inMetadataSource = false;

        } else if (inMetadata && localName.equals("language")) {
            
            inMetadataLanguage = false;
            
        } else if (inMetadata && localName.equals("relation")) {
            
            inMetadataRelation = false;

        } else if (inMetadata && localName.equals("coverage")) {
            
            inMetadataCoverage = false;
            
        } else if (inMetadata && localName.equals("rights")) {
            
            inMetadataRights = false;
        
        } else if (localName.equals("manifest")) {
            
            // Clearing the section flag stops later item, itemref or reference tags from being
            // recorded.
            inManifest = false;
        
        } else if (localName.equals("spine")) {
            
            inSpine = false;
        
        } else if (localName.equals("guide")) {
            
            inGuide = false;
        }
    }

    /**
     * DefaultHandler's endDocument does nothing, so the parse result is simply what mOpf holds at
     * this point.
     */
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
