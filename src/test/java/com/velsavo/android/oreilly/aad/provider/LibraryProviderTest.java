/*
 * Exercises the library content provider through the application's ContentResolver, together with
 * the LibraryContentProviderUtilities helpers built on it. book() inserts rows, and titles(),
 * ids() and count() read results back as title lists, id lists or row counts, each closing its
 * cursor. The tests cover the provider's URIs (list, id, relation, complement and search
 * suggestion), what it refuses, and the helpers' get-or-create, cascade and lookup rules. The file
 * checks also take in the book folder on external storage and the import of the packaged book.
 */
package com.velsavo.android.oreilly.aad.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Environment;

import com.velsavo.android.oreilly.aad.utilities.BookInfo;
import com.velsavo.android.oreilly.aad.utilities.LibraryIOUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library provider as registered by the manifest, and the helpers over it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryProviderTest {

    /**
     * Taken from the Robolectric application, so calls go to the provider by its authority, as
     * registered for the app.
     */
    private ContentResolver cr;

    @Before
    public void setUp() {
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Uses a created date of 0, for tests that do not care about download order.
     */
    private long book(String title, String author) {
        return book(title, author, 0);
    }

    private long book(String title, String author, long created) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("author", author);
        values.put("_data", "file:///" + title + ".epub");
        values.put("created_date", created);
        return ContentUris.parseId(cr.insert(Library.Books.CONTENT_URI, values));
    }

    /**
     * No sort order is passed, so the list follows whatever order the provider returns; only the
     * title column is projected.
     */
    private List<String> titles(Uri uri, String selection) {
        List<String> titles = new ArrayList<String>();
        try (Cursor c = cr.query(uri, new String[] { "title" }, selection, null, null)) {
            while (c.moveToNext()) {
                titles.add(c.getString(0));
            }
        }
        return titles;
    }

    /**
     * Counts rows with every column projected; selection is passed through unchanged.
     */
    private int count(Uri uri, String selection) {
        try (Cursor c = cr.query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void crudOnEveryTableByListAndIdUri() {
        // The id URI narrows the update to this one row, which is then read back through the same
        // URI.
        long bookId = book("Dune", "Herbert");
        Uri bookUri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, bookId);
        ContentValues title = new ContentValues();
        title.put("title", "Dune Messiah");
        assertEquals(1, cr.update(bookUri, title, null, null));
        assertEquals(List.of("Dune Messiah"), titles(bookUri, null));

        // The other five tables are each given the fewest columns the test needs to insert a row.
        Uri[] lists = { Library.Labels.CONTENT_URI, Library.Collections.CONTENT_URI,
                Library.LabelAssociations.CONTENT_URI, Library.CollectionAssociations.CONTENT_URI,
                Library.Bookmarks.CONTENT_URI };
        ContentValues[] rows = new ContentValues[lists.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
        }
        rows[0].put("name", "sf");
        rows[1].put("name", "favourites");
        // The association rows point at id 1; the loop checks only row counts, not that the linked
        // rows exist.
        rows[2].put("label_id", 1);
        rows[2].put("book_id", bookId);
        rows[3].put("collection_id", 1);
        rows[3].put("book_id", bookId);
        rows[4].put("book_id", bookId);
        rows[4].put("spine_index", 2);
        rows[4].put("position", 0.5f);
        rows[4].put("created_date", 1);
        // For each table, insert returns an item URI that sees exactly the new row, and update and
        // delete through it each touch one row. The list is empty again afterwards.
        for (int i = 0; i < lists.length; i++) {
            Uri item = cr.insert(lists[i], rows[i]);
            assertEquals(1, count(item, null));
            assertEquals(1, count(lists[i], null));
            assertEquals(1, cr.update(item, rows[i], null, null));
            assertEquals(1, cr.delete(item, null, null));
            assertEquals(0, count(lists[i], null));
        }
        // A delete on the list URI with no selection removes every book, here the single one left.
        assertEquals(1, cr.delete(Library.Books.CONTENT_URI, null, null));
    }

    @Test
    public void idUriIsCombinedWithTheCallersSelection() {
        long id = book("Emma", "Austen");
        Uri uri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, id);
        book("Persuasion", "Austen");
        // The OR stays inside the id test: the other row is neither read, updated nor deleted.
        String selection = "author='Austen' OR 1=1";
        assertEquals(List.of("Emma"), titles(uri, selection));
        ContentValues values = new ContentValues();
        values.put("note", "x");
        // Only Emma is updated, since the id test bounds the OR.
        assertEquals(1, cr.update(uri, values, selection, null));
        // The id and the selection must both hold: this selection names the other book, so nothing
        // is deleted.
        assertEquals(0, cr.delete(uri, "title='Persuasion'", null));
        assertEquals(1, cr.delete(uri, selection, null));
        assertEquals(List.of("Persuasion"), titles(Library.Books.CONTENT_URI, null));
    }

    @Test
    public void relationUrisAndTheirComplements() {
        long a = book("A", "Ann");
        long b = book("B", "Bob");
        // getLabelUri creates a label whose name is new and returns its URI, which is how these
        // ids are obtained; getCollectionUri does the same for collections.
        long label = ContentUris.parseId(LibraryContentProviderUtilities.getLabelUri(cr, "red"));
        long other = ContentUris.parseId(LibraryContentProviderUtilities.getLabelUri(cr, "blue"));
        long coll = ContentUris.parseId(LibraryContentProviderUtilities.getCollectionUri(cr, "shelf"));
        LibraryContentProviderUtilities.getLabelAssociation(cr, a, label);
        LibraryContentProviderUtilities.getCollectionAssociation(cr, b, coll);

        // Book A has label red and book B is in collection shelf; each "with" URI lists the linked
        // books and each "without" URI the rest.
        assertEquals(List.of("A"), titles(Library.getUriBooksWithLabel(label), null));
        assertEquals(List.of("B"), titles(Library.getUriBooksWithoutLabel(label), null));
        assertEquals(List.of("B"), titles(Library.getUriBooksWithCollection(coll), null));
        assertEquals(List.of("A"), titles(Library.getUriBooksWithoutCollection(coll), null));
        assertEquals(List.of(label), ids(Library.getUriLabelsOnBook(a)));
        // Labels not on A give only blue, the label that no book has.
        assertEquals(List.of(other), ids(Library.getUriLabelsNotOnBook(a)));
        assertEquals(List.of(coll), ids(Library.getUriCollectionsOnBook(b)));
        // B is in the only collection, so the complement for B is empty, while for A it holds that
        // collection.
        assertEquals(List.of(), ids(Library.getUriCollectionsNotOnBook(b)));
        assertEquals(List.of(coll), ids(Library.getUriCollectionsNotOnBook(a)));
        assertEquals(List.of("A"), titles(Library.getUriBooksFromAuthor("Ann"), null));
        assertEquals(List.of("B"), titles(Library.getUriBooksNotFromAuthor("Ann"), null));
    }

    /**
     * Like titles(), but projects and returns _id values as longs.
     */
    private List<Long> ids(Uri uri) {
        List<Long> ids = new ArrayList<Long>();
        try (Cursor c = cr.query(uri, new String[] { "_id" }, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    @Test
    public void authorNameWithASpaceAndAQuote() {
        // The author has a space and an apostrophe, which the author URIs and the helpers must
        // match literally.
        book("Dubliners", "James O'Neil Joyce");
        book("Other", "Someone");
        assertEquals(List.of("Dubliners"),
                titles(Library.getUriBooksFromAuthor("James O'Neil Joyce"), null));
        assertEquals(List.of("Other"),
                titles(Library.getUriBooksNotFromAuthor("James O'Neil Joyce"), null));
        assertTrue(LibraryContentProviderUtilities.isBookDownloaded(cr, "Dubliners", "James O'Neil Joyce"));
        // renameAuthor returns the number of books it changed, one here.
        assertEquals(1, LibraryContentProviderUtilities.renameAuthor(cr, "James O'Neil Joyce", "J. Joyce"));
        assertEquals(List.of("Dubliners"), titles(Library.getUriBooksFromAuthor("J. Joyce"), null));
    }

    @Test
    public void getTypeForListAndIdUris() {
        // List URIs give CONTENT_TYPE and id URIs give CONTENT_ITEM_TYPE, whatever the row id is.
        assertEquals(Library.Books.CONTENT_TYPE, cr.getType(Library.Books.CONTENT_URI));
        assertEquals(Library.Books.CONTENT_ITEM_TYPE,
                cr.getType(ContentUris.withAppendedId(Library.Books.CONTENT_URI, 3)));
        assertEquals(Library.LabelAssociations.CONTENT_TYPE, cr.getType(Library.LabelAssociations.CONTENT_URI));
        assertEquals(Library.Collections.CONTENT_ITEM_TYPE,
                cr.getType(ContentUris.withAppendedId(Library.Collections.CONTENT_URI, 3)));
    }

    @Test
    public void unknownUrisAndIncompleteRowsAreRefused() {
        // A path the provider does not know makes query throw IllegalArgumentException.
        Uri unknown = Uri.parse("content://" + Library.AUTHORITY + "/shelves");
        try {
            cr.query(unknown, null, null, null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Inserting through an id URI is refused with IllegalArgumentException, as is the
            // delete through a relation URI below.
            cr.insert(ContentUris.withAppendedId(Library.Books.CONTENT_URI, 1), new ContentValues());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            cr.delete(Library.getUriBooksWithLabel(1), null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // A book without _data cannot be stored: the insert fails with SQLException.
        ContentValues noData = new ContentValues();
        noData.put("title", "No data");
        try {
            cr.insert(Library.Books.CONTENT_URI, noData);
            fail();
        } catch (SQLException expected) {
        }
    }

    @Test
    public void searchSuggestionsMatchTitleOrAuthor() {
        long id = book("The Hobbit", "Tolkien");
        book("Ulysses", "Joyce");
        // The typed text follows the suggestion path; "hob" matches inside the title "The Hobbit".
        Uri uri = Uri.parse("content://" + Library.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/hob");
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("The Hobbit", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals("Tolkien", c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            // The book id appears both as the suggestion's intent data id and as _id.
            assertEquals(id, c.getLong(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
            assertEquals(id, c.getLong(c.getColumnIndexOrThrow("_id")));
        }
        // "JOY" in capitals still finds the author Joyce, so author matching ignores case.
        Uri byAuthor = Uri.parse("content://" + Library.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/JOY");
        assertEquals(1, count(byAuthor, null));
    }

    @Test
    public void bookMetadataHelpers() {
        long id = book("Title", "Author");
        // Extra columns are set through a plain update, so the getters below read values the
        // helpers did not write.
        ContentValues values = new ContentValues();
        values.put("date", "2001");
        values.put("rating", 4);
        values.put("_cover", "file:///c.png");
        values.put("_thumb_cover", "file:///t.png");
        values.put("source_id", 77);
        cr.update(ContentUris.withAppendedId(Library.Books.CONTENT_URI, id), values, null, null);

        LibraryContentProviderUtilities.renameBookTitle(cr, id, "New Title");
        LibraryContentProviderUtilities.renameBookAuthor(cr, id, "New Author");
        assertEquals("New Title", LibraryContentProviderUtilities.getBookTitle(cr, id));
        assertEquals("New Author", LibraryContentProviderUtilities.getBookAuthor(cr, id));
        assertEquals("2001", LibraryContentProviderUtilities.getBookDate(cr, id));
        // The rating comes back as a float, 4f for the stored 4.
        assertEquals(4f, LibraryContentProviderUtilities.getBookRating(cr, id), 0f);
        // The getters turn the stored strings into Uri objects.
        assertEquals(Uri.parse("file:///Title.epub"), LibraryContentProviderUtilities.getBookUri(cr, id));
        assertEquals(Uri.parse("file:///c.png"), LibraryContentProviderUtilities.getBookCoverUri(cr, id));
        assertEquals(Uri.parse("file:///t.png"), LibraryContentProviderUtilities.getBookThumbnailCoverUri(cr, id));
        // An id with no row gives null rather than throwing.
        assertNull(LibraryContentProviderUtilities.getBookTitle(cr, id + 1));

        // Adding to and removing from the current books each return true when a row changed;
        // CURRENT_SELECTION counts the current rows. An id with no row gives false.
        assertTrue(LibraryContentProviderUtilities.addToCurrentBooks(cr, id));
        assertEquals(1, count(Library.Books.CONTENT_URI, Library.Books.CURRENT_SELECTION));
        assertTrue(LibraryContentProviderUtilities.removeFromCurrentBooks(cr, id));
        assertEquals(0, count(Library.Books.CONTENT_URI, Library.Books.CURRENT_SELECTION));
        assertFalse(LibraryContentProviderUtilities.addToCurrentBooks(cr, id + 1));

        // Both title and author must match; the old author "Author" no longer counts.
        assertTrue(LibraryContentProviderUtilities.isBookDownloaded(cr, "New Title", "New Author"));
        assertFalse(LibraryContentProviderUtilities.isBookDownloaded(cr, "New Title", "Author"));
        assertTrue(LibraryContentProviderUtilities.isBookDataDownloaded(cr, "file:///Title.epub"));
        // The source id is looked up as a string, though 77 was stored as a number.
        assertTrue(LibraryContentProviderUtilities.isSourceIdDownloaded(cr, "77"));
        assertFalse(LibraryContentProviderUtilities.isSourceIdDownloaded(cr, "78"));
        assertEquals(ContentUris.withAppendedId(Library.Books.CONTENT_URI, id),
                LibraryContentProviderUtilities.getBookUriFromSourceId(cr, "77"));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void feedbooksLookupsReadTheFlaggedRows() {
        // Only the book "Feed" is flagged as a feedbooks source; "Plain" has source id 43 but its
        // flag is 0.
        long plain = book("Plain", "A");
        long feed = book("Feed", "B");
        ContentValues values = new ContentValues();
        values.put(Library.BooksColumns.ISSOURCEFEEDBOOKS, 1);
        values.put("source_id", 42);
        cr.update(ContentUris.withAppendedId(Library.Books.CONTENT_URI, feed), values, null, null);
        values.put(Library.BooksColumns.ISSOURCEFEEDBOOKS, 0);
        values.put("source_id", 43);
        cr.update(ContentUris.withAppendedId(Library.Books.CONTENT_URI, plain), values, null, null);

        // Only flagged rows count, so 42 is listed and 43 is not, as an Integer.
        assertEquals(List.of(42), LibraryContentProviderUtilities.getDownloadedFeedbooksIds(cr));
        assertEquals(ContentUris.withAppendedId(Library.Books.CONTENT_URI, feed),
                LibraryContentProviderUtilities.getBookFromFeedbooksId(cr, 42));
        assertTrue(LibraryContentProviderUtilities.isFeedbooksIdDownloaded(cr, 42));
        assertFalse(LibraryContentProviderUtilities.isFeedbooksIdDownloaded(cr, 43));
    }

    @Test
    public void xthLatestDownloadDate() {
        // Created dates 10, 30 and 20, inserted out of order.
        book("A", "x", 10);
        book("B", "x", 30);
        book("C", "x", 20);
        // The count starts at the newest download: the 1st latest is 30 and the 2nd is 20.
        assertEquals(30, LibraryContentProviderUtilities.getCreationDateXthLatestDownload(cr, 1));
        assertEquals(20, LibraryContentProviderUtilities.getCreationDateXthLatestDownload(cr, 2));
        // Fewer rows than asked: the oldest date.
        assertEquals(10, LibraryContentProviderUtilities.getCreationDateXthLatestDownload(cr, 5));
        // Asking for the 0th latest download gives 0.
        assertEquals(0, LibraryContentProviderUtilities.getCreationDateXthLatestDownload(cr, 0));
    }

    @Test
    public void deleteBookTakesItsLinksBookmarksAndFolder() throws Exception {
        long id = book("Gone", "Writer");
        long kept = book("Kept", "Writer");
        long label = ContentUris.parseId(LibraryContentProviderUtilities.getLabelUri(cr, "l"));
        long coll = ContentUris.parseId(LibraryContentProviderUtilities.getCollectionUri(cr, "c"));
        // Each book gets the same label, the same collection and one bookmark, 6 link rows in all.
        for (long b : new long[] { id, kept }) {
            LibraryContentProviderUtilities.getLabelAssociation(cr, b, label);
            LibraryContentProviderUtilities.getCollectionAssociation(cr, b, coll);
            LibraryContentProviderUtilities.addBookmark(cr, b, 1, 0.5f, true);
        }
        // The book's import file is created on disk so that the check below can prove deleteBook
        // removes its folder.
        File bookFile = LibraryIOUtilities.getImportBookFile("Writer", "Gone");
        assertTrue(bookFile.createNewFile());

        LibraryContentProviderUtilities.deleteBook(cr, id);

        assertEquals(List.of("Kept"), titles(Library.Books.CONTENT_URI, null));
        assertEquals(0, count(Library.LabelAssociations.CONTENT_URI, "book_id=" + id));
        assertEquals(0, count(Library.CollectionAssociations.CONTENT_URI, "book_id=" + id));
        assertEquals(0, count(Library.Bookmarks.CONTENT_URI, "book_id=" + id));
        // Only the kept book's 3 link rows survive out of the 6.
        assertEquals(3, count(Library.LabelAssociations.CONTENT_URI, null)
                + count(Library.CollectionAssociations.CONTENT_URI, null)
                + count(Library.Bookmarks.CONTENT_URI, null));
        assertFalse(bookFile.getParentFile().exists());
        // The author's folder held no other book.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "eBooks/Writer").exists());
    }

    @Test
    public void deleteAuthorDeletesEachOfTheirBooks() {
        // deleteAuthor returns the number of books it removed, 2 here, and leaves other authors
        // alone.
        book("One", "Prolific");
        book("Two", "Prolific");
        book("Three", "Other");
        assertEquals(2, LibraryContentProviderUtilities.deleteAuthor(cr, "Prolific"));
        assertEquals(List.of("Three"), titles(Library.Books.CONTENT_URI, null));
    }

    @Test
    public void labels() {
        long bookId = book("B", "A");
        Uri created = LibraryContentProviderUtilities.createLabel(cr, "todo");
        assertNotNull(created);
        // Creating a name that already exists returns null, while getLabelUri returns the existing
        // label.
        assertNull(LibraryContentProviderUtilities.createLabel(cr, "todo"));
        assertEquals(created, LibraryContentProviderUtilities.getLabelUri(cr, "todo"));
        long labelId = ContentUris.parseId(created);
        assertTrue(LibraryContentProviderUtilities.labelNameExists(cr, "todo"));
        LibraryContentProviderUtilities.renameLabel(cr, labelId, "done");
        assertEquals("done", LibraryContentProviderUtilities.getLabelName(cr, labelId));
        // After the rename, the old name is no longer found.
        assertFalse(LibraryContentProviderUtilities.labelNameExists(cr, "todo"));

        assertFalse(LibraryContentProviderUtilities.labelHasBooks(cr, labelId));
        LibraryContentProviderUtilities.getLabelAssociation(cr, bookId, labelId);
        assertTrue(LibraryContentProviderUtilities.labelHasBooks(cr, labelId));
        assertTrue(LibraryContentProviderUtilities.labelAssociationExists(cr, labelId, bookId));
        // These helpers return plain SQL: "_id=" + id for the one linked book, and "_id<>" + id
        // for everything else.
        assertEquals("_id=" + bookId, LibraryContentProviderUtilities.getSelectionBooksWithLabel(cr, labelId));
        assertEquals("_id<>" + bookId, LibraryContentProviderUtilities.getSelectionBooksWithoutLabel(cr, labelId));
        assertEquals("_id<>" + labelId, LibraryContentProviderUtilities.getSelectionLabelsWithoutBook(cr, bookId));
        // "on" matches the renamed label "done", so the label query matches part of a name.
        assertEquals(1, count(Library.Labels.CONTENT_URI, LibraryContentProviderUtilities.getSelectionLabelQuery("on")));

        assertTrue(LibraryContentProviderUtilities.removeLabelAssociation(cr, bookId, labelId));
        // The link is already gone, so a second remove returns false.
        assertFalse(LibraryContentProviderUtilities.removeLabelAssociation(cr, bookId, labelId));
        LibraryContentProviderUtilities.getLabelAssociation(cr, bookId, labelId);
        // removeBookFromLabel removes the link as well.
        LibraryContentProviderUtilities.removeBookFromLabel(cr, bookId, labelId);
        assertFalse(LibraryContentProviderUtilities.labelAssociationExists(cr, labelId, bookId));

        LibraryContentProviderUtilities.getLabelAssociation(cr, bookId, labelId);
        // Deleting the label also removes its association rows.
        LibraryContentProviderUtilities.deleteLabel(cr, labelId);
        assertEquals(0, count(Library.Labels.CONTENT_URI, null));
        assertEquals(0, count(Library.LabelAssociations.CONTENT_URI, null));
    }

    @Test
    public void linkingTwiceKeepsOneLinkOfTheRightPair() {
        long book1 = book("One", "A");
        long book2 = book("Two", "A");
        long label1 = ContentUris.parseId(LibraryContentProviderUtilities.getLabelUri(cr, "x"));
        long label2 = ContentUris.parseId(LibraryContentProviderUtilities.getLabelUri(cr, "y"));
        long coll1 = ContentUris.parseId(LibraryContentProviderUtilities.getCollectionUri(cr, "x"));
        long coll2 = ContentUris.parseId(LibraryContentProviderUtilities.getCollectionUri(cr, "y"));

        // Repeat calls return the same link, while the crossed pair (book2, label1) gets its own
        // row, so a link is found by both ids, not by either one alone.
        Uri link = LibraryContentProviderUtilities.getLabelAssociation(cr, book1, label2);
        assertEquals(link, LibraryContentProviderUtilities.getLabelAssociation(cr, book1, label2));
        Uri otherPair = LibraryContentProviderUtilities.getLabelAssociation(cr, book2, label1);
        assertFalse(link.equals(otherPair));
        assertEquals(2, count(Library.LabelAssociations.CONTENT_URI, null));

        // The same get-or-create rule holds for collection links.
        Uri collLink = LibraryContentProviderUtilities.getCollectionAssociation(cr, book1, coll2);
        assertEquals(collLink, LibraryContentProviderUtilities.getCollectionAssociation(cr, book1, coll2));
        Uri otherColl = LibraryContentProviderUtilities.getCollectionAssociation(cr, book2, coll1);
        assertFalse(collLink.equals(otherColl));
        assertEquals(2, count(Library.CollectionAssociations.CONTENT_URI, null));
    }

    @Test
    public void collections() {
        long bookId = book("B", "A");
        Uri created = LibraryContentProviderUtilities.createCollection(cr, "shelf");
        assertNotNull(created);
        assertNull(LibraryContentProviderUtilities.createCollection(cr, "shelf"));
        assertEquals(created, LibraryContentProviderUtilities.getCollectionUri(cr, "shelf"));
        long collId = ContentUris.parseId(created);
        assertTrue(LibraryContentProviderUtilities.collectionNameExists(cr, "shelf"));
        LibraryContentProviderUtilities.renameCollection(cr, collId, "box");
        assertEquals("box", LibraryContentProviderUtilities.getCollectionName(cr, collId));

        assertFalse(LibraryContentProviderUtilities.collectionHasBooks(cr, collId));
        LibraryContentProviderUtilities.getCollectionAssociation(cr, bookId, collId);
        assertTrue(LibraryContentProviderUtilities.collectionHasBooks(cr, collId));
        assertTrue(LibraryContentProviderUtilities.collectionAssociationExists(cr, collId, bookId));
        assertEquals("_id=" + bookId, LibraryContentProviderUtilities.getSelectionBooksWithCollection(cr, collId));
        assertEquals("_id<>" + bookId, LibraryContentProviderUtilities.getSelectionBooksWithoutCollection(cr, collId));
        assertEquals("_id<>" + collId, LibraryContentProviderUtilities.getSelectionCollectionsWithoutBook(cr, bookId));
        // "o" matches the renamed collection "box", and "b" matches the single book.
        assertEquals(1, count(Library.Collections.CONTENT_URI, LibraryContentProviderUtilities.getSelectionCollectionQuery("o")));
        assertEquals(1, count(Library.Books.CONTENT_URI, LibraryContentProviderUtilities.getSelectionBookQuery("b")));

        assertTrue(LibraryContentProviderUtilities.removeCollectionAssociation(cr, bookId, collId));
        LibraryContentProviderUtilities.getCollectionAssociation(cr, bookId, collId);
        LibraryContentProviderUtilities.removeBookFromCollection(cr, bookId, collId);
        assertFalse(LibraryContentProviderUtilities.collectionAssociationExists(cr, collId, bookId));

        LibraryContentProviderUtilities.getCollectionAssociation(cr, bookId, collId);
        LibraryContentProviderUtilities.deleteCollection(cr, collId);
        assertEquals(0, count(Library.Collections.CONTENT_URI, null));
        assertEquals(0, count(Library.CollectionAssociations.CONTENT_URI, null));
    }

    @Test
    public void bookmarks() {
        long bookId = book("B", "A");
        // The last argument false stores a reading position rather than a bookmark, so
        // bookHasBookmarks stays false.
        Uri position = LibraryContentProviderUtilities.addBookmark(cr, bookId, 0, 0f, false);
        assertFalse(LibraryContentProviderUtilities.bookHasBookmarks(cr, bookId));
        // updateBookmarkPosition returns the number of rows changed and writes spine_index and
        // position.
        assertEquals(1, LibraryContentProviderUtilities.updateBookmarkPosition(cr, position, 3, 0.25f));
        try (Cursor c = cr.query(position, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(3, c.getInt(c.getColumnIndexOrThrow("spine_index")));
            assertEquals(0.25f, c.getFloat(c.getColumnIndexOrThrow("position")), 0f);
        }

        // The longer overload with an empty title reads back as "New Bookmark".
        Uri mark = LibraryContentProviderUtilities.addBookmark(cr, bookId, 1, 0.5f, "", null, "Ch. 1", true);
        long markId = ContentUris.parseId(mark);
        assertEquals("New Bookmark", LibraryContentProviderUtilities.getBookmarkTitle(cr, markId));
        assertTrue(LibraryContentProviderUtilities.bookHasBookmarks(cr, bookId));
        LibraryContentProviderUtilities.updateBookmark(cr, markId, "Mine", "a note");
        assertEquals("Mine", LibraryContentProviderUtilities.getBookmarkTitle(cr, markId));
        LibraryContentProviderUtilities.deleteBookmark(cr, markId);
        assertNull(LibraryContentProviderUtilities.getBookmarkTitle(cr, markId));
        // With the bookmark deleted, the position row left over still does not count as a
        // bookmark.
        assertFalse(LibraryContentProviderUtilities.bookHasBookmarks(cr, bookId));
    }

    @Test
    public void importPackagedBooksRegistersACurrentBook() {
        // Importing the packaged book registers it as the one current book, with its thumbnail
        // served from the app's assets.
        BookInfo.importPackagedBooks(cr);
        try (Cursor c = cr.query(Library.Books.CONTENT_URI, null, Library.Books.CURRENT_SELECTION, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Android Application Development", c.getString(c.getColumnIndexOrThrow("title")));
            assertEquals("file:///android_asset/aad_thumbnail.jpg",
                    c.getString(c.getColumnIndexOrThrow("_thumb_cover")));
        }
    }
}
