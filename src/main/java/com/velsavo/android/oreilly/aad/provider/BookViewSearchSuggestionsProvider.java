/*
 * Stores recent book-view search queries as suggestions; the constructor passes AUTHORITY and MODE
 * to setupSuggestions.
 */
package com.velsavo.android.oreilly.aad.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Provider for book view search suggestions.
 * 
 */
public class BookViewSearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

	public static final String AUTHORITY = "com.velsavo.android.oreilly.aad.provider.BookViewSearchSuggestions";

	/**
	 * Query-only mode saves one line per search, so anything saving queries here must pass this
	 * same mode.
	 */
	public static final int MODE = DATABASE_MODE_QUERIES;

	public BookViewSearchSuggestionsProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
