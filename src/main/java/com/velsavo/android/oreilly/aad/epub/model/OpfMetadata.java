package com.velsavo.android.oreilly.aad.epub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of an OPF <code>metadata</code> element.
 * 
 */
public class OpfMetadata {

	public List<OpfMetadataTitle> mTitleList;
	public List<OpfMetadataCreator> mCreatorList;
	public List<OpfMetadataSubject> mSubjectList;
	// short description of the resource
	public String description;
	public String publisher;
	public List<OpfMetadataContributor> mContributorList;
	public List<OpfMetadataDate> mDateList;
	// genre of the resource
	public String type;
	// MIME type of the resource
	public String format;
	// unique string for the resource
	public String identifier;
	// refers to a second resource
	public String source;
	// equivalent ISO 639 language code
	public String language;
	// link to other Dublin Core resources
	public String relation;
	// geographic specifics for the resource
	public String coverage;
	// URL of a rights management statement, or the name of one
	public String rights;

	/**
	 * Lists start empty and strings start as "", so absent elements read as empty rather than
	 * null. Elements that can repeat (title, creator, subject, contributor, date) are lists; the
	 * rest hold a single value.
	 */
	public OpfMetadata() {
		mTitleList = new ArrayList<OpfMetadataTitle>();
		
		mCreatorList = new ArrayList<OpfMetadataCreator>();
		mSubjectList = new ArrayList<OpfMetadataSubject>();
		description = new String();
		publisher = new String();
		mContributorList = new ArrayList<OpfMetadataContributor>();
		mDateList = new ArrayList<OpfMetadataDate>();
		type = new String();
		format = new String();
		identifier = new String();
		source = new String();
		language = new String();
		relation = new String();
		coverage = new String();
		rights = new String();
	}
}
