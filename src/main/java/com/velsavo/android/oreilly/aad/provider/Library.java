package com.velsavo.android.oreilly.aad.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides the classes for managing the LibraryProvider. The classes contain constants and utilities
 * for persisting the data in the Library.
 */
public final class Library {

    /**
     * Every CONTENT_URI below is built from this authority. It must equal the authority the
     * provider is registered under, or resolver calls find no provider.
     */
    public static final String AUTHORITY = "com.velsavo.android.oreilly.aad.provider.library";

    public static final String DIR_TYPE_PREFIX = "vnd.android.cursor.dir/vnd.velsavo.aad";

    public static final String ITEM_TYPE_PREFIX = "vnd.android.cursor.item/vnd.velsavo.aad";

    // Make constructor private so the class cannot be instantiated.
    private Library() {
    }

    /**
     * These strings are the column names used directly in the sort orders and CURRENT_SELECTION
     * below, so renaming one changes those fragments too. The stored table must use the same
     * names.
     */
    public interface BooksColumns {

        /**
         * This is also the basis of both DEFAULT_SORT_ORDER and TITLE_SORT_ORDER.
         */
        public static final String TITLE = "title";

        /**
         * The primary author for a book.
         */
        public static final String AUTHOR = "author";

        /**
         * A summary of the book content.
         */
        public static final String NOTE = "note";

        /**
         * The publisher of this book.
         */
        public static final String PUBLISHER = "publisher";

        /**
         * The unique identifier associated with the title.
         */
        public static final String SOURCE_ID = "source_id";

        /**
         * The date for publication.
         */
        public static final String DATE = "date";

        /**
         * The file path for the book source contents.
         */
        public static final String _DATA = "_data";

        /**
         * The cover image for the book.
         */
        public static final String _COVER = "_cover";

        /**
         * The thumbnail cover image for the book.
         */
        public static final String _THUMB_COVER = "_thumb_cover";

        /**
         * A boolean value indicating that the user has started reading the book.
         */
        public static final String ISSTARTED = "isstarted";

        /**
         * A boolean value indicating that the user has finished reading the book.
         */
        public static final String ISFINISHED = "isfinished";

        /**
         * The finished date of the book
         */
        public static final String FINISHED_DATE = "finished_date";

		/**
		 * If not empty, the rating value of the book.
		 */
		public static final String RATING = "rating";

        /**
         * The date/time this book entry was created.
         */
        public static final String CREATED_DATE = "created_date";

        /**
         * The last date/time recorded for this book entry.
         */
        public static final String LAST_DATE = "last_date";

        /**
         * The last reading position in the book.
         */
        public static final String LAST_POSITION = "last_position";

        /**
         * The flag to know is there is a current reading of the book not
         * finished.
         */
        public static final String ISCURRENT = "iscurrent";

        /**
         * Used to know if this book comes from a feed.
         * Not used anymore.
         */
		@Deprecated
        public static final String ISSOURCEFEEDBOOKS = "issoucefeedbooks";
    }

    /**
     * Define columns for
     * <tt>com.velsavo.android.oreilly.aad.provider.Library#Bookmarks</tt>.
     */
    public interface BookmarksColumns {

        public static final String TITLE = "title";

        /**
         * The title of the current chapter.
         */
        public static final String CHAPTER = "chapter";

        /**
         * The note attached to the bookmark.
         */
        public static final String NOTE = "note";

        /**
         * The spine index that represents where in the book these bookmarks are.
         */
        public static final String SPINE_INDEX = "spine_index";

        /**
         * The position in the spine that represents where in the book these bookmarks are.
         */
        public static final String POSITION = "position";

        /**
         * The boolean that determines if the bookmark is a bookmark or a highlight.
         */
        public static final String ISBOOKMARK = "isbookmark";

        /**
         * The id of the book this bookmark is associated with.
         */
        public static final String BOOK_ID = "book_id";

        /**
         * The date/time this book bookmark was created.
         */
        public static final String CREATED_DATE = "created_date";

        /**
         * The date/time this book bookmark was last modified.
         */
        public static final String MODIFIED_DATE = "modified_date";
    }

    /**
     * Provides the classes and methods for managing the Velsavo Library
     * provider's Books collection and Book media objects.
     */
    public static final class Books
    implements BaseColumns, BooksColumns {

        /**
         * The base path portion for all Books-related content URIs.
         */
        public static final String PATH = "books"; //$NON-NLS-1$

        /**
         * The content URI for Books.
         */
        public static final Uri CONTENT_URI =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" //$NON-NLS-1$
                        + AUTHORITY + "/" + PATH); //$NON-NLS-1$

        /**
         * The content directory type definition for books.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.velsavo.aad.books"; //$NON-NLS-1$

        /**
         * The content item type definition for a single
         * book
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.velsavo.aad.book"; //$NON-NLS-1$

        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER = BooksColumns.TITLE + " ASC"; //$NON-NLS-1$

        /**
         * ORDER BY fragment for the sortOrder argument of a query. It has the same text as
         * DEFAULT_SORT_ORDER, but the two are separate constants, so editing one does not change
         * the other.
         */
        public static final String TITLE_SORT_ORDER = BooksColumns.TITLE + " ASC";

        /**
         * Sorts on the primary author only, as stored in the author column.
         */
        public static final String AUTHOR_SORT_ORDER = BooksColumns.AUTHOR + " ASC";

		/**
		 * Descending, so the highest rating comes first.
		 */
		public static final String RATING_SORT_ORDER = BooksColumns.RATING + " DESC";

        /**
         * Newest entries first.
         */
        public static final String CREATED_DATE_SORT_ORDER = BooksColumns.CREATED_DATE + " DESC";

        /**
         * Books with the latest last_date come first.
         */
        public static final String LAST_SORT_ORDER = BooksColumns.LAST_DATE + " DESC";

        /**
         * WHERE fragment that matches only rows whose iscurrent is exactly 1. Writers must store
         * the flag as 1, not as another nonzero value, or the row will not match.
         */
        public static final String CURRENT_SELECTION = BooksColumns.ISCURRENT + "=1";
    
        // Make constructor private so the class cannot be instantiated.
        private Books() {
        }
    }

    /**
     * Bookmark and highlight rows share this table. ISBOOKMARK tells them apart, and BOOK_ID holds
     * the id of the book each row belongs to.
     */
    public static final class Bookmarks
    implements BaseColumns, BookmarksColumns {

        /**
         * The base path portion for all Bookmarks-related content URIs.
         */
        public static final String PATH = "bookmarks"; //$NON-NLS-1$

        /**
         * The content URI for Bookmarks.
         */
        public static final Uri CONTENT_URI =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" //$NON-NLS-1$
                        + AUTHORITY + "/" + PATH); //$NON-NLS-1$

        /**
         * The content directory type definition for bookmarks.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.velsavo.aad.bookmarks"; //$NON-NLS-1$

        /**
         * The content item type definition for a single
         * bookmark
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.velsavo.aad.bookmark"; //$NON-NLS-1$

        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER = BookmarksColumns.MODIFIED_DATE + " DESC"; //$NON-NLS-1$

        /**
         * Same text as DEFAULT_SORT_ORDER: the most recently modified entry comes first.
         */
        public static final String MODIFIED_DATE_SORT_ORDER = BookmarksColumns.MODIFIED_DATE + " DESC";

        /**
         * Reading order sorts by spine index first, then by position within that spine item. So
         * spine 2 at position 500 sorts before spine 3 at position 0.
         */
        public static final String POSITION_SORT_ORDER = BookmarksColumns.SPINE_INDEX + " ASC, " + BookmarksColumns.POSITION + " ASC";

        // Make constructor private so the class cannot be instantiated.
        private Bookmarks() {
        }
    }

    /**
     * Define columns for
     * <tt>com.velsavo.android.oreilly.aad.provider.Library#Collections</tt>.
     */
    public interface CollectionsColumns {

        /**
         * The name of the collection.
         */
        public static final String NAME = "name";

        /**
         * A summary note about the collection.
         */
        public static final String NOTE = "note";
    }

    /**
     * Provides the classes and methods for managing the Velsavo Library
     * provider's Collections.
     */
    public static final class Collections
    implements BaseColumns, CollectionsColumns {

        /**
         * The base path portion for all collections-related content URIs.
         */
        public static final String PATH = "collections"; //$NON-NLS-1$

        /**
         * The content URI for Collections.
         */
        public static final Uri CONTENT_URI =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" //$NON-NLS-1$
                        + AUTHORITY + "/" + PATH); //$NON-NLS-1$

        /**
         * The content directory type definition for
         * collections.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.velsavo.aad.collections"; //$NON-NLS-1$

        /**
         * The content item type definition for a single
         * collection
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.velsavo.aad.collection"; //$NON-NLS-1$

        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER = CollectionsColumns.NAME + " ASC"; //$NON-NLS-1$

        /**
         * Same text as DEFAULT_SORT_ORDER.
         */
        public static final String NAME_SORT_ORDER = CollectionsColumns.NAME + " ASC";

        // Make constructor private so the class cannot be instantiated.
        private Collections() {
        }
    }

    /**
     * Define columns for
     * <tt>com.velsavo.android.oreilly.aad.provider.Library#CollectionAssociations</tt>
     * .
     */
    public interface CollectionAssociationsColumns {

        /**
         * The ID of the book.
         */
        public static final String BOOK_ID = "book_id";

        /**
         * The ID of the collection.
         */
        public static final String COLLECTION_ID = "collection_id";
    }

    /**
     * Provides the classes and methods for managing the Velsavo Library
     * provider's associations between books and collections.
     */
    public static final class CollectionAssociations
    implements BaseColumns, CollectionAssociationsColumns {

        /**
         * The base path portion for all collection associations-related content URIs.
         */
        public static final String PATH = "collectionassociations"; //$NON-NLS-1$

        /**
         * The content URI for CollectionAssociations.
         */
        public static final Uri CONTENT_URI =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" //$NON-NLS-1$
                        + AUTHORITY + "/" + PATH); //$NON-NLS-1$

        /**
         * The content directory type definition for
         * collection associations.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.velsavo.aad.collectionassociations"; //$NON-NLS-1$

        /**
         * The content item type definition for a single
         * collection association
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.velsavo.aad.collectionassociation"; //$NON-NLS-1$

        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER =
                CollectionAssociationsColumns.BOOK_ID + " ASC, " + CollectionAssociationsColumns.COLLECTION_ID + " ASC"; //$NON-NLS-1$

        // Make constructor private so the class cannot be instantiated.
        private CollectionAssociations() {
        }
    }

    /**
     * Define columns for
     * <tt>com.velsavo.android.oreilly.aad.provider.Library#Labels</tt>.
     */
    public interface LabelsColumns {

        /**
         * The name of the label.
         */
        public static final String NAME = "name";
    }

    /**
     * Provides the classes and methods for managing the Velsavo Library
     * provider's Labels.
     */
    public static final class Labels
    implements BaseColumns, LabelsColumns {

        /**
         * The base path portion for all labels-related content URIs.
         */
        public static final String PATH = "labels"; //$NON-NLS-1$

        /**
         * The content URI for Labels.
         */
        public static final Uri CONTENT_URI =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" //$NON-NLS-1$
                        + AUTHORITY + "/" + PATH); //$NON-NLS-1$

        /**
         * The content directory type definition for labels.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.velsavo.aad.labels"; //$NON-NLS-1$

        /**
         * The content item type definition for a single
         * label
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.velsavo.aad.label"; //$NON-NLS-1$

        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER = LabelsColumns.NAME + " ASC"; //$NON-NLS-1$

        /**
         * Same text as DEFAULT_SORT_ORDER.
         */
        public static final String NAME_SORT_ORDER = LabelsColumns.NAME + " ASC"; //$NON-NLS-1$

        // Make constructor private so the class cannot be instantiated.
        private Labels() {
        }
    }

    /**
     * Provides the definitions for the Velsavo Library
     * provider's Authors.
     */
    public static final class Authors {

        /**
         * The base path portion for all authors-related content URIs.
         */
        public static final String PATH = "authors"; //$NON-NLS-1$

        /**
         * The content URI for Authors.
         */
        public static final Uri CONTENT_URI =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" //$NON-NLS-1$
                        + AUTHORITY + "/" + PATH); //$NON-NLS-1$

        /**
         * The content directory type definition for authors.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.velsavo.aad.authors"; //$NON-NLS-1$

        /**
         * The content item type definition for a single
         * author
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.velsavo.aad.author"; //$NON-NLS-1$

        // Make constructor private so the class cannot be instantiated.
        private Authors() {
        }
    }

    /**
     * Define columns for
     * <tt>com.velsavo.android.oreilly.aad.provider.Library#LabelAssociations</tt>
     * .
     */
    public interface LabelAssociationsColumns {

        /**
         * The ID of the book.
         */
        public static final String BOOK_ID = "book_id";

        /**
         * The ID of the label.
         */
        public static final String LABEL_ID = "label_id";
    }

    /**
     * Provides the classes and methods for managing the Velsavo Library
     * provider's associations between books and labels.
     */
    public static final class LabelAssociations
    implements BaseColumns, LabelAssociationsColumns {

        /**
         * The base path portion for all label associations-related content URIs.
         */
        public static final String PATH = "labelassociations"; //$NON-NLS-1$

        /**
         * The content URI for LabelAssociations.
         */
        public static final Uri CONTENT_URI =
                Uri.parse(ContentResolver.SCHEME_CONTENT + "://" //$NON-NLS-1$
                        + AUTHORITY + "/" + PATH); //$NON-NLS-1$

        /**
         * The content directory type definition for
         * label associations.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.velsavo.aad.labelassociations"; //$NON-NLS-1$

        /**
         * The content item type definition for a single
         * label association
         */
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.velsavo.aad.labelassociation"; //$NON-NLS-1$

        /**
         * The default sort order for this table.
         */
        public static final String DEFAULT_SORT_ORDER =
                LabelAssociationsColumns.BOOK_ID + " ASC, " + LabelAssociationsColumns.LABEL_ID + " ASC"; //$NON-NLS-1$

        // Make constructor private so the class cannot be instantiated.
        private LabelAssociations() {
        }
    }

    /**
     * Convenience-method for generating the URI of the labels on a book.
     * 
     * @param  bookId the id of the associated book
     * 
     * @return  the complete URI for the specified query
     */
    public static final Uri getUriLabelsOnBook(long bookId) {

        return Uri.withAppendedPath(ContentUris.withAppendedId(Books.CONTENT_URI, bookId), "labels");
    }

    /**
     * Convenience-method for generating the URI of the labels not on a book.
     * 
     * @param  bookId the id of the non-associated book
     * 
     * @return  the complete URI for the specified query
     */
    public static final Uri getUriLabelsNotOnBook(long bookId) {

        // Same shape ending in "otherlabels", as in books/42/otherlabels. It is the counterpart of
        // getUriLabelsOnBook for the same book.
        return Uri.withAppendedPath(ContentUris.withAppendedId(Books.CONTENT_URI, bookId), "otherlabels");
    }

    /**
     * Convenience-method for generating the URI of the collections holding a book.
     * 
     * @param  bookId the id of the associated book
     * 
     * @return  the complete URI for the specified query
     */
    public static final Uri getUriCollectionsOnBook(long bookId) {

        // A bookId of 42 gives books/42/collections. The literal "collections" is not tied to
        // Collections.PATH.
        return Uri.withAppendedPath(ContentUris.withAppendedId(Books.CONTENT_URI, bookId), "collections");
    }

    /**
     * Convenience-method for generating the URI of the collections not holding a book.
     * 
     * @param  bookId the id of the non-associated book
     * 
     * @return  the complete URI for the specified query
     */
    public static final Uri getUriCollectionsNotOnBook(long bookId) {

        // Same shape ending in "othercollections", as in books/42/othercollections.
        return Uri.withAppendedPath(ContentUris.withAppendedId(Books.CONTENT_URI, bookId), "othercollections");
    }

    /**
     * Convenience-method for generating the URI of the books with a label.
     * 
     * @param  labelId the id of the associated label
     * 
     * @return  the complete URI for the specified query
     */
    public static final Uri getUriBooksWithLabel(long labelId) {

        // Keyed by the label id, so a labelId of 7 gives labels/7/books under AUTHORITY.
        return Uri.withAppendedPath(ContentUris.withAppendedId(Labels.CONTENT_URI, labelId), "books");
    }

    /**
     * Convenience-method for generating the URI of the books without a label.
     * 
     * @param  labelId the id of the non-associated label
     * 
     * @return  the complete URI for the specified query
     */
    public static final Uri getUriBooksWithoutLabel(long labelId) {

        // A labelId of 7 gives labels/7/otherbooks.
        return Uri.withAppendedPath(ContentUris.withAppendedId(Labels.CONTENT_URI, labelId), "otherbooks");
    }

    /**
     * Convenience-method for generating the URI of the books in a collection.
     * 
     * @param  collectionId the id of the associated collection
     * 
     * @return  the complete URI for the specified query
     */
    public static final Uri getUriBooksWithCollection(long collectionId) {

        // Keyed by the collection id, so a collectionId of 3 gives collections/3/books.
        return Uri.withAppendedPath(ContentUris.withAppendedId(Collections.CONTENT_URI, collectionId), "books");
    }

    /**
     * Convenience-method for generating the URI of the books not in a collection.
     * 
     * @param  collectionId the id of the non-associated collection
     * 
     * @return  the complete URI for the specified query
     */
    public static final Uri getUriBooksWithoutCollection(long collectionId) {

        // A collectionId of 3 gives collections/3/otherbooks.
        return Uri.withAppendedPath(ContentUris.withAppendedId(Collections.CONTENT_URI, collectionId), "otherbooks");
    }

    /**
     * Convenience-method for generating the path for Authors-based content URIs.
     * 
     * @param  authorName the name of the author
     * 
     * @return  the complete URI for the specified query
     */
    public static final Uri getUriBooksFromAuthor(String authorName) {

        // Authors are addressed by name rather than a numeric id, so ContentUris.withAppendedId is
        // not used. Uri.withAppendedPath treats its argument as already-encoded path text, so the
        // slash splits it into segments: "Smith" gives authors/Smith/books. The name itself is not
        // encoded, so callers must pass text that forms one valid path segment.
        return Uri.withAppendedPath(Authors.CONTENT_URI, authorName + "/books");
    }

    /**
     * Convenience-method for generating the path for Authors-based content URIs.
     * 
     * @param  authorName the name of the author
     * 
     * @return  the complete URI for the specified query
     */
    public static final Uri getUriBooksNotFromAuthor(String authorName) {

        // Same rule as getUriBooksFromAuthor, ending in /otherbooks: "Smith" gives
        // authors/Smith/otherbooks.
        return Uri.withAppendedPath(Authors.CONTENT_URI, authorName + "/otherbooks");
    }
}
