package com.velsavo.android.oreilly.aad.intent;

/**
 * Stores action and extra names for Intents that operate the Library.
 * 
 */
public class IntentDefinitions {

	private IntentDefinitions() {
		// No instances
	}

	/**
	 * Intent resolution compares action strings exactly, so changing any value here breaks every
	 * sender or intent filter still using the old string. The "velsavo.intent.action." prefix keeps
	 * these apart from platform actions.
	 */
	public static final String ACTION_ADD_COLLECTIONS_TO_BOOK = "velsavo.intent.action.ADD_COLLECTIONS_TO_BOOK";

	public static final String ACTION_ADD_LABELS_TO_BOOK = "velsavo.intent.action.ADD_LABELS_TO_BOOK";

	public static final String ACTION_ADD_BOOKS_TO_COLLECTION = "velsavo.intent.action.ADD_BOOKS_TO_COLLECTION";

	public static final String ACTION_ADD_BOOKS_TO_LABEL = "velsavo.intent.action.ADD_BOOKS_TO_LABEL";

	public static final String ACTION_VIEW_COLLECTIONS_WITH_BOOK = "velsavo.intent.action.VIEW_COLLECTIONS_WITH_BOOK";

	public static final String ACTION_VIEW_LABELS_WITH_BOOK = "velsavo.intent.action.VIEW_LABELS_WITH_BOOK";

	public static final String ACTION_VIEW_BOOKS_IN_COLLECTION = "velsavo.intent.action.VIEW_BOOKS_IN_COLLECTION";

	public static final String ACTION_VIEW_BOOKS_IN_LABEL = "velsavo.intent.action.VIEW_BOOKS_IN_LABEL";

	public static final String ACTION_VIEW_BOOKS_BY_AUTHOR = "velsavo.intent.action.VIEW_BOOKS_BY_AUTHOR";

	public static final String ACTION_VIEW_TOC_INDEX = "velsavo.intent.action.VIEW_TOC_INDEX";

	public static final String ACTION_VIEW_BOOKMARK = "velsavo.intent.action.VIEW_BOOKMARK";
	
	/**
	 * Extras are looked up by exact key, so a reader using a different name gets the default value
	 * instead of the id.
	 */
	public static final String EXTRA_BOOK_ID = "velsavo.intent.extra.BOOK_ID";

	public static final String EXTRA_COLLECTION_ID = "velsavo.intent.extra.COLLECTION_ID";

	public static final String EXTRA_LABEL_ID = "velsavo.intent.extra.LABEL_ID";

	public static final String EXTRA_AUTHOR_NAME = "velsavo.intent.extra.AUTHOR_NAME";

}
