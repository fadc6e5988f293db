package com.velsavo.android.oreilly.aad.utilities;

import android.net.Uri;

/**
 * The result of LibraryIOUtilities.importBook.
 */
public class ImportBookResult {

    public String title;
    public String author;
    /**
     * The URI of the inserted book row, null when nothing was imported.
     */
    public Uri bookUri;
    /**
     * True when the book was already in the library and nothing was imported.
     */
    public boolean alreadyInLibrary;

    public ImportBookResult(String title, String author, Uri bookUri, boolean alreadyInLibrary) {
        this.title = title;
        this.author = author;
        this.bookUri = bookUri;
        this.alreadyInLibrary = alreadyInLibrary;
    }
}
