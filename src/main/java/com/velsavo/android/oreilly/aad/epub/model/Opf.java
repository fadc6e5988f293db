package com.velsavo.android.oreilly.aad.epub.model;

/**
 * Representation of an OPF document.
 * 
 */
public class Opf {

	public OpfMetadata mMetadata;
	public OpfManifest mManifest;
	public OpfSpine mSpine;
	public OpfGuide mGuide;

	/**
	 * Every section starts empty, so spine and manifest loops work even if the file had no such
	 * element.
	 */
	public Opf() {
		super();
		mMetadata = new OpfMetadata();
		mManifest = new OpfManifest();
		mSpine = new OpfSpine();
		mGuide = new OpfGuide();
	}
}
