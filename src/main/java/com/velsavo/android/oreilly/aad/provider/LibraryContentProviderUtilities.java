package com.velsavo.android.oreilly.aad.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.URLUtil;

import com.velsavo.android.oreilly.aad.utilities.Debug;
import com.velsavo.android.oreilly.aad.utilities.LibraryIOUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the library provider's books, bookmarks, labels, collections and their
 * association tables. Every cursor opened here is closed in a finally block before returning.
 */
public class LibraryContentProviderUtilities {
	
	/**
	 * Log tag shared by every message from this class.
	 */
	private static final String TAG = "LibraryContentProviderUtilities";
	
	/**
	 * A constant true, so every guarded log call runs, including the ones that print titles,
	 * authors and paths.
	 */
	private static final boolean LOCAL_LOGV = true;
	
	// Private constructor
	private LibraryContentProviderUtilities() {
	}
	
	/**
	 * Doubles single quotes so the value can be embedded in a quoted SQL literal.
	 * @param value
	 * @return
	 */
	private static String escapeSqlString(String value) {
		// String.valueOf turns a null value into the text "null", so a null name is matched as
		// that literal word rather than as SQL NULL. Example: it's becomes it''s, which fits
		// inside '...' as a single literal.
		return String.valueOf(value).replace("'", "''");
	}
	
	/**
	 * Renames the title of a book.
	 * @param contentResolver
	 * @param bookId
	 * @param newTitle
	 */
	public static void renameBookTitle(ContentResolver contentResolver, long bookId, String newTitle) {
		// The provider reports the number of changed rows, but that count is dropped here. An
		// unknown id simply changes nothing.
		ContentValues dataValues = new ContentValues();
		dataValues.put("title", newTitle);
		Uri uri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, bookId);
		contentResolver.update(uri, dataValues, null, null);
	}
	
	/**
	 * Renames the author of a book.
	 * @param contentResolver
	 * @param bookId
	 * @param newAuthor
	 */
	public static void renameBookAuthor(ContentResolver contentResolver, long bookId, String newAuthor) {
		// As with the title, an unknown id changes nothing and no result is returned.
		ContentValues dataValues = new ContentValues();
		dataValues.put("author", newAuthor);
		Uri uri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, bookId);
		contentResolver.update(uri, dataValues, null, null);
	}
	
	/**
	 * Deletes a book. All related labels, collections, and bookmarks are
	 * removed. The file is also removed from the disk.
	 * @param contentResolver
	 * @param bookId
	 */
	public static void deleteBook(ContentResolver contentResolver, long bookId) {
		if (LOCAL_LOGV) Debug.log(TAG, "deleteBook()");
		
		String[] projectionIds = new String[] { "_id", "_data", 
				"author", "title" };
		
		Uri uri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, bookId);
		Cursor c = contentResolver.query(uri, projectionIds, null, null, null);
		try {
			// Author, title and _data are read before the row is deleted, because the file removal
			// below needs author and title and the asset check needs _data. Once the row is gone
			// they can no longer be queried. If no row matches the id, nothing is deleted at all.
			if (c.moveToFirst()) {
				String bookAuthor = c.getString(c.getColumnIndexOrThrow("author"));
				String bookTitle = c.getString(c.getColumnIndexOrThrow("title"));
				String bookData = c.getString(c.getColumnIndexOrThrow("_data"));
				
				if (LOCAL_LOGV) Debug.log(TAG, "DELETE author " + bookAuthor);
				if (LOCAL_LOGV) Debug.log(TAG, "DELETE title " + bookTitle);
				
				// The book row goes first, then its bookmarks, label associations and collection
				// associations, each matched by book_id.
				contentResolver.delete(uri, null, null);
				// Also remove all label, collection, and bookmark associations
				// for a book.
				contentResolver.delete(Library.Bookmarks.CONTENT_URI,
						"book_id" + "=" + bookId, null);
				contentResolver.delete(Library.LabelAssociations.CONTENT_URI,
						"book_id" + "=" + bookId, null);
				contentResolver.delete(Library.CollectionAssociations.CONTENT_URI,
						"book_id" + "=" + bookId, null);
				
				// Books stored as assets are not deleted from disk.
				if (!URLUtil.isAssetUrl(bookData)) {
					try {
						LibraryIOUtilities.deleteBook(bookAuthor, bookTitle);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Retrieves the book title from the book table.
	 * @param contentResolver
	 * @param bookId
	 * @return
	 */
	public static String getBookTitle(ContentResolver contentResolver, long bookId) {
		return getBookStringColumn(contentResolver, bookId, "title");
	}
	
	/**
	 * Retrieves the book author from the book table.
	 * @param contentResolver
	 * @param bookId
	 * @return
	 */
	public static String getBookAuthor(ContentResolver contentResolver, long bookId) {
		return getBookStringColumn(contentResolver, bookId, "author");
	}

	/**
	 * Retrieves the book date from the book table.
	 * @param contentResolver
	 * @param bookId
	 * @return
	 */
	public static String getBookDate(ContentResolver contentResolver, long bookId) {
		return getBookStringColumn(contentResolver, bookId, "date");
	}
	
	/**
	 * Only the five listed columns can reach the projection. Any other name, or null, returns null
	 * without a query. Null is also returned when no row matches or the stored value is null.
	 */
	private static String getBookStringColumn(ContentResolver contentResolver, long bookId, String columnName) {
		if (columnName == null) return null;
		if (!(columnName.equals("title") ||
				columnName.equals("author") ||
				columnName.equals("date") ||
				columnName.equals("publisher") ||
				columnName.equals("note"))) {
			return null;
		}
		Uri uri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, bookId);
		String[] projectionData = new String[] { "_id", columnName };
		Cursor c = contentResolver.query(uri, projectionData, null, null, null);
		String value = null;
		try {
			if (c.moveToFirst()) {
				value = c.getString(c.getColumnIndexOrThrow(columnName));
				
				if (LOCAL_LOGV) Debug.log(TAG, "getBookDate() " + value);
			}
		} finally {
			c.close();
		}
		return value;
	}
	
	/**
	 * Retrieves the book URI from the book table.
	 * @param contentResolver
	 * @param bookId
	 * @return
	 */
	public static Uri getBookUri(ContentResolver contentResolver, long bookId) {
		return getBookUriColumn(contentResolver, bookId, "_data");
	}
	
	/**
	 * Retrieves the book cover URI from the book table.
	 * @param contentResolver
	 * @param bookId
	 * @return
	 */
	public static Uri getBookCoverUri(ContentResolver contentResolver, long bookId) {
		return getBookUriColumn(contentResolver, bookId, "_cover");
	}
	
	/**
	 * Retrieves the thumbnail book cover URI from the book table.
	 * @param contentResolver
	 * @param bookId
	 * @return
	 */
	public static Uri getBookThumbnailCoverUri(ContentResolver contentResolver, long bookId) {
		return getBookUriColumn(contentResolver, bookId, "_thumb_cover");
	}
	
	/**
	 * Only _data, _cover and _thumb_cover are accepted. The stored string is parsed into a Uri,
	 * and null comes back for an unknown column, a missing row or a null value.
	 */
	private static Uri getBookUriColumn(ContentResolver contentResolver, long bookId, String columnName) {
		if (columnName == null) return null;
		if (!(columnName.equals("_data") ||
				columnName.equals("_cover") ||
				columnName.equals("_thumb_cover"))) {
			return null;
		}
		Uri uri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, bookId);
		String[] projectionData = new String[] { "_id", columnName };
		Cursor c = contentResolver.query(uri, projectionData, null, null, null);
		String uriString = null;
		try {
			if (c.moveToFirst()) {
				uriString = c.getString(c.getColumnIndexOrThrow(columnName));
				
				if (LOCAL_LOGV) Debug.log(TAG, "getBookUriColumn() " + uriString);
			}
		} finally {
			c.close();
		}
		return uriString == null ? null : Uri.parse(uriString);
	}
	
	/**
	 * Retrieves the book rating from the book table.
	 * @param contentResolver
	 * @param bookId
	 * @return
	 */
	public static float getBookRating(ContentResolver contentResolver, long bookId) {
		Uri uri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, bookId);
		String[] projectionData = new String[] { "_id", "rating" };
		Cursor c = contentResolver.query(uri, projectionData, null, null, null);
		float rating = 0;
		try {
			if (c.moveToFirst()) {
				rating = c.getFloat(c.getColumnIndexOrThrow("rating"));
				if (LOCAL_LOGV) Debug.log(TAG, "getBookRating() " + rating);
			}
		} finally {
			c.close();
		}
		return rating;
	}
	
	/**
	 * Renames an author associated with all of the books associated with that
	 * author.
	 * @param contentResolver
	 * @param oldAuthor
	 * @param newAuthor
	 * @return The number of records updated.
	 */
	public static int renameAuthor(ContentResolver contentResolver, String oldAuthor, String newAuthor) {
		// The old name is escaped and matched exactly. Every book row whose author equals it gets
		// the new value, and the count returned is the number of rows the provider reports as
		// updated.
		String selection = "author" + "='" + escapeSqlString(oldAuthor) + "'";
		ContentValues contentValues = new ContentValues();
		contentValues.put("author", newAuthor);
		return contentResolver.update(Library.Books.CONTENT_URI, contentValues, selection, null);
	}
	
	/**
	 * Deletes all books associated with the given author.
	 * @param contentResolver
	 * @param author
	 * @return The number of books deleted.
	 */
	public static int deleteAuthor(ContentResolver contentResolver, String author) {
		String selection = "author" + "='" + escapeSqlString(author) + "'";
		int counter = 0;
		String[] columns = new String[] { "_id" };
		Cursor c = contentResolver.query(Library.Books.CONTENT_URI, columns, selection, null, null);
		try {
			if (c.moveToFirst()) {
				do {
					// Each match goes through deleteBook so that associations, bookmarks and files
					// are removed as well. The counter counts ids visited, not rows the provider
					// confirmed as deleted.
					deleteBook(contentResolver, c.getLong(c.getColumnIndexOrThrow("_id")));
					counter++;
				} while(c.moveToNext());
			}
		} finally {
			c.close();
		}
		return counter;
	}
	
	/**
	 * Removes the book from the current list.
	 * @param contentResolver
	 * @param bookId
	 */
	public static boolean removeFromCurrentBooks(ContentResolver contentResolver, long bookId) {
		return setCurrentBook(contentResolver, bookId, false);
	}
	
	/**
	 * Adds the book to the current list.
	 * @param contentResolver
	 * @param bookId
	 */
	public static boolean addToCurrentBooks(ContentResolver contentResolver, long bookId) {
		return setCurrentBook(contentResolver, bookId, true);
	}
	
	/**
	 * The flag is stored as 1 or 0. True only when the provider reports at least one row updated,
	 * so an unknown id gives false.
	 */
	private static boolean setCurrentBook(ContentResolver contentResolver, long bookId, boolean isCurrent) {
		boolean success = false;
		Uri uri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, bookId);
		ContentValues contentValues = new ContentValues();
		contentValues.put("iscurrent", isCurrent ? 1 : 0);
		if (contentResolver.update(uri, contentValues, null, null) > 0) {
			success = true;
		}
		return success;
	}
	
	/**
	 * Retrieves the latest download date for the X(th) book.
	 * @param contentResolver
	 * @param xthLatestDownload 1 for the latest download.
	 * @return The date of the X(th) latest download, or 0.
	 */
	public static long getCreationDateXthLatestDownload(ContentResolver contentResolver, int xthLatestDownload) {
		String[] columns = new String[] { "_id", "created_date" };
		String sortOrder = "created_date" + " DESC";
		Cursor c = contentResolver.query(Library.Books.CONTENT_URI, columns, null, null, sortOrder);
		long creationDate = 0;
		int creationIndex = 0;
		try {
			if (c.moveToFirst() && creationIndex < xthLatestDownload) {
				creationDate = c.getLong(c.getColumnIndexOrThrow("created_date"));
				creationIndex++;
				// Walks down the rows sorted newest first and stops after xthLatestDownload rows,
				// so the last date read is the one returned. With dates 30, 20, 10 and
				// xthLatestDownload 2 the result is 20. When there are fewer rows than requested,
				// the oldest date is returned (5 gives 10). An empty table or a value of 0 or less
				// gives 0.
				while (c.moveToNext() && creationIndex < xthLatestDownload) {
					creationDate = c.getLong(c.getColumnIndexOrThrow("created_date"));
					creationIndex++;
				}
			}
		} finally {
			c.close();
		}
		return creationDate;
	}
	
	/**
	 * Retrieves a selection string with all books with the given label.
	 * @param contentResolver
	 * @param labelId
	 * @return
	 */
	public static String getSelectionBooksWithLabel(ContentResolver contentResolver, long labelId) {
		String selection = null;
		String associationSelection = "label_id" + "=" + labelId;
		Cursor c = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, associationSelection, null, null);
		try {
			if (c.moveToFirst()) {
				StringBuilder selectionBuilder = new StringBuilder();
				selectionBuilder.append("_id").append("=").append(c.getLong(c.getColumnIndexOrThrow("book_id")));
				while (c.moveToNext()) {
					selectionBuilder.append(" OR ")
						.append("_id").append("=").append(c.getLong(c.getColumnIndexOrThrow("book_id")));
				}
				selection = selectionBuilder.toString();
			}
		} finally {
			c.close();
		}
		return selection;
	}
	
	/**
	 * Retrieves a selection string with all books without the given label.
	 * @param contentResolver
	 * @param labelId
	 * @return
	 */
	public static String getSelectionBooksWithoutLabel(ContentResolver contentResolver, long labelId) {
		String selection = null;
		String associationSelection = "label_id" + "=" + labelId;
		Cursor c = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, associationSelection, null, null);
		try {
			if (c.moveToFirst()) {
				StringBuilder selectionBuilder = new StringBuilder();
				selectionBuilder.append("_id").append("<>").append(c.getLong(c.getColumnIndexOrThrow("book_id")));
				while (c.moveToNext()) {
					selectionBuilder.append(" AND ")
						.append("_id").append("<>").append(c.getLong(c.getColumnIndexOrThrow("book_id")));
				}
				selection = selectionBuilder.toString();
			}
		} finally {
			c.close();
		}
		return selection;
	}
	
	/**
	 * Retrieves the label name of a label with the given id.
	 * @param contentResolver
	 * @param labelId
	 * @return
	 */
	public static String getLabelName(ContentResolver contentResolver, long labelId) {
		Uri labelUri = ContentUris.withAppendedId(Library.Labels.CONTENT_URI, labelId);
		Cursor c = contentResolver.query(labelUri, null, null, null, null);
		String labelName = null;
		try {
			if (c.moveToFirst()) {
				labelName = c.getString(c.getColumnIndexOrThrow("name"));
			}
		} finally {
			c.close();
		}
		return labelName;
	}
	
	/**
	 * Retrieves the collection name of a collection with the given id.
	 * @param contentResolver
	 * @param collectionId
	 * @return
	 */
	public static String getCollectionName(ContentResolver contentResolver, long collectionId) {
		Uri collectionUri = ContentUris.withAppendedId(Library.Collections.CONTENT_URI, collectionId);
		Cursor c = contentResolver.query(collectionUri, null, null, null, null);
		String collectionName = null;
		try {
			if (c.moveToFirst()) {
				collectionName = c.getString(c.getColumnIndexOrThrow("name"));
			}
		} finally {
			c.close();
		}
		return collectionName;
	}
	
	/**
	 * Update the spine index and position of a reading position.
	 * @param contentResolver
	 * @param bookmarkUri
	 * @param spineIndex
	 * @param position
	 */
	public static int updateBookmarkPosition(ContentResolver contentResolver, Uri bookmarkUri, int spineIndex, float position) {
		ContentValues bookmarkValues = new ContentValues();
		bookmarkValues.put("spine_index", spineIndex);
		bookmarkValues.put("position", position);
		return contentResolver.update(bookmarkUri, bookmarkValues, null, null);
	}
	
	/**
	 * Shorthand that stores no note or chapter and uses the default title.
	 */
	public static Uri addBookmark(ContentResolver contentResolver, long bookId, int spineIndex, float position, boolean isBookmark) {
		return addBookmark(contentResolver, bookId, spineIndex, position, null, null, null, isBookmark);
	}
	
	/**
	 * Add a bookmark to the bookmarks table.
	 * @param contentResolver
	 * @param bookId
	 * @param spineIndex
	 * @param position
	 * @param bookmarkName
	 * @param bookmarkNote
	 */
	public static Uri addBookmark(ContentResolver contentResolver, long bookId, int spineIndex, float position, String bookmarkName, String bookmarkNote, String bookmarkChapter, boolean isBookmark) {
		// A null or empty name falls back to the default title, so every inserted bookmark has a
		// non-empty title.
		String name = bookmarkName == null || bookmarkName.length() == 0 ? getDefaultBookmarkTitle() : bookmarkName;
		ContentValues bookmarkValues = new ContentValues();
		bookmarkValues.put("book_id", bookId);
		bookmarkValues.put("spine_index", spineIndex);
		bookmarkValues.put("position", position);
		bookmarkValues.put("title", name);
		// Note and chapter are left out of the insert when null instead of being written as null.
		if (bookmarkNote != null) {
			bookmarkValues.put("note", bookmarkNote);
		}
		if (bookmarkChapter != null) {
			bookmarkValues.put("chapter", bookmarkChapter);
		}
		// The creation time is in milliseconds since the epoch. The isbookmark flag is stored as 1
		// or 0, and only rows with 1 count in bookHasBookmarks.
		bookmarkValues.put("created_date", System.currentTimeMillis());
		bookmarkValues.put("isbookmark", isBookmark ? 1 : 0);
		return contentResolver.insert(Library.Bookmarks.CONTENT_URI, bookmarkValues);
	}
	
	/**
	 * Used whenever the caller gives no name or an empty one.
	 */
	private static String getDefaultBookmarkTitle() {
		return "New Bookmark";
	}
	
	/**
	 * Update an existing bookmark in the bookmarks table.
	 * @param contentResolver
	 * @param bookmarkId
	 * @param bookmarkName
	 * @param bookmarkNote
	 */
	public static void updateBookmark(ContentResolver contentResolver, long bookmarkId, String bookmarkName, String bookmarkNote) {
		ContentValues bookmarkValues = new ContentValues();
		// The title is always written, even when null, while a null note leaves the stored note
		// unchanged.
		bookmarkValues.put("title", bookmarkName);
		if (bookmarkNote != null) {
			bookmarkValues.put("note", bookmarkNote);
		}
		Uri bookmarkUri = ContentUris.withAppendedId(Library.Bookmarks.CONTENT_URI, bookmarkId);
		contentResolver.update(bookmarkUri, bookmarkValues, null, null);
	}
	
	/**
	 * Deletes a bookmark from the bookmarks table.
	 * @param contentResolver
	 * @param bookmarkId
	 */
	public static void deleteBookmark(ContentResolver contentResolver, long bookmarkId) {
		// Deletes through the table URI with an _id selection rather than an id-appended URI.
		String selection = "_id" + "=" + bookmarkId;
		contentResolver.delete(Library.Bookmarks.CONTENT_URI, selection, null);
	}
	
	/**
	 * Retrieves the saved bookmark title.
	 * @param contentResolver
	 * @param bookmarkId
	 */
	public static String getBookmarkTitle(ContentResolver contentResolver, long bookmarkId) {
		// Null when no bookmark has this id or its title is null.
		String title = null;
		
		String[] columns = new String[] { "_id", "title" };
		Cursor c = contentResolver.query(ContentUris.withAppendedId(Library.Bookmarks.CONTENT_URI, bookmarkId),
				columns, null, null, null);
		try {
			if (c.moveToFirst()) {
				title = c.getString(c.getColumnIndexOrThrow("title"));
			}
		} finally {
			c.close();
		}
		
		return title;
	}
	
	/**
	 * Checks whether a book has bookmarks or not.
	 * @param contentResolver
	 * @param bookId
	 * @return true if the book has one or more bookmarks. False otherwise.
	 */
	public static boolean bookHasBookmarks(ContentResolver contentResolver, long bookId) {
		boolean hasBookmarks = false;
		
		String[] columns = new String[] { "_id", "isbookmark", "book_id" };
		// Only rows flagged isbookmark=1 count, so entries saved with isBookmark false do not make
		// this true.
		String selection = "isbookmark" + "=1" + " AND " + "book_id" + "=" + bookId;
		Cursor c = contentResolver.query(Library.Bookmarks.CONTENT_URI,
				columns, selection, null, null);
		try {
			if (c.moveToFirst()) {
				hasBookmarks = true;
			}
		} finally {
			c.close();
		}
		
		return hasBookmarks;
	}
	
	/**
	 * Retrieves the URI of a label with the given label name. If the label
	 * name doesn't exist, it creates a new label and return its URI.
	 * @param contentResolver
	 * @param labelName
	 * @return
	 */
	public static Uri getLabelUri(ContentResolver contentResolver, String labelName) {
		Uri labelUri;
		
		String selection = "name" + "='" + escapeSqlString(labelName) + "'";
		Cursor c = contentResolver.query(Library.Labels.CONTENT_URI, null, selection, null, null);
		
		try {
			if (c.moveToFirst()) {
				long labelId = c.getLong(c.getColumnIndexOrThrow("_id"));
				labelUri = ContentUris.withAppendedId(Library.Labels.CONTENT_URI, labelId);
			} else {
				ContentValues labelValues = new ContentValues();
				labelValues.put("name", labelName);
				labelUri = contentResolver.insert(Library.Labels.CONTENT_URI, labelValues);
			}
		} finally {
			c.close();
		}
		
		return labelUri;
	}
	
	/**
	 * Creates a new label if it doesn't exist.
	 * @param contentResolver
	 * @param labelName
	 * @return The URI of the new label. Null if no label is created.
	 */
	public static Uri createLabel(ContentResolver contentResolver, String labelName) {
		Uri labelUri = null;
		
		String selection = "name" + "='" + escapeSqlString(labelName) + "'";
		Cursor c = contentResolver.query(Library.Labels.CONTENT_URI, null, selection, null, null);
		
		try {
			if (c.getCount() == 0) {
				ContentValues labelValues = new ContentValues();
				labelValues.put("name", labelName);
				labelUri = contentResolver.insert(Library.Labels.CONTENT_URI, labelValues);
			}
		} finally {
			c.close();
		}
		
		return labelUri;
	}
	
	/**
	 * Checks whether a label name exist or not.
	 * @param contentResolver
	 * @param labelName
	 * @return true if a label name exists. False otherwise.
	 */
	public static boolean labelNameExists(ContentResolver contentResolver, String labelName) {
		// Exact, case as stored by the provider's comparison; true when at least one row matches.
		String selection = "name" + "='" + escapeSqlString(labelName) + "'";
		Cursor c = contentResolver.query(Library.Labels.CONTENT_URI, null, selection, null, null);
		try {
			return (c.moveToFirst());
		} finally {
			c.close();
		}
	}
	
	/**
	 * Retrieves the URI of the association between a book and a label. If
	 * that association doesn't exist, creates it.
	 * @param contentResolver
	 * @param bookId
	 * @param labelId
	 * @return
	 */
	public static Uri getLabelAssociation(ContentResolver contentResolver, long bookId, long labelId) {
		Uri labelAssociationUri;
		
		String selection = "book_id" + "='" + bookId + "' AND " + "label_id" + "='" + labelId + "'";
		Cursor cursor = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, selection, null, null);
		
		try {
			if (cursor.moveToFirst()) {
				long labelAssociationId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				labelAssociationUri = ContentUris.withAppendedId(Library.LabelAssociations.CONTENT_URI, labelAssociationId);
			} else {
				ContentValues assocValues = new ContentValues();
				assocValues.put("label_id", labelId);
				assocValues.put("book_id", bookId);
				labelAssociationUri = contentResolver.insert(Library.LabelAssociations.CONTENT_URI, assocValues);
			}
		} finally {
			cursor.close();
		}
		
		return labelAssociationUri;
	}
	
	/**
	 * Deletes a label and all associated labels.
	 * @param contentResolver
	 * @param labelId the id of the label to remove.
	 */
	public static void deleteLabel(ContentResolver contentResolver, long labelId) {
		if (LOCAL_LOGV) Debug.log(TAG, "deleteLabel()");
		Uri labelUri = ContentUris.withAppendedId(Library.Labels.CONTENT_URI, labelId);
		Cursor c = contentResolver.query(labelUri, null, null, null, null);
		try {
			// The label row and its associations are removed only when the label exists. The label
			// goes first, then every association carrying its label_id.
			if (c.moveToFirst()) {
				// Delete the label
				contentResolver.delete(labelUri, null, null);
				// Delete all associations with books
				contentResolver.delete(Library.LabelAssociations.CONTENT_URI,
						"label_id" + "=" + labelId, null);
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Renames a label.
	 * @param contentResolver
	 * @param labelId
	 * @param newLabelName
	 */
	public static void renameLabel(ContentResolver contentResolver, long labelId, String newLabelName) {
		if (LOCAL_LOGV) Debug.log(TAG, "renameLabel() " + labelId + " " + newLabelName);
		Uri labelUri = ContentUris.withAppendedId(Library.Labels.CONTENT_URI, labelId);
		Cursor c = contentResolver.query(labelUri, null, null, null, null);
		try {
			// Nothing is written when the id matches no label. The new name is not checked against
			// existing names.
			if (c.moveToFirst()) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("name", newLabelName);
				contentResolver.update(labelUri, contentValues, null, null);
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Retrieves the URI of the collection with the given name. If the collection
	 * name doesn't exist, it is created and its URI returned.
	 * @param contentResolver
	 * @param collectionName
	 * @return
	 */
	public static Uri getCollectionUri(ContentResolver contentResolver, String collectionName) {
		Uri collectionUri;
		
		String selection = "name" + "='" + escapeSqlString(collectionName) + "'";
		Cursor c = contentResolver.query(Library.Collections.CONTENT_URI, null, selection, null, null);
		
		try {
			if (c.moveToFirst()) {
				long collectionId = c.getLong(c.getColumnIndexOrThrow("_id"));
				collectionUri = ContentUris.withAppendedId(Library.Collections.CONTENT_URI, collectionId);
			} else {
				ContentValues collectionValues = new ContentValues();
				collectionValues.put("name", collectionName);
				collectionUri = contentResolver.insert(Library.Collections.CONTENT_URI, collectionValues);
			}
		} finally {
			c.close();
		}
		
		return collectionUri;
	}
	
	/**
	 * Retrieves the URI of the association between a book and a collection. If
	 * that association doesn't exist, creates it.
	 * @param contentResolver
	 * @param bookId
	 * @param collectionId
	 * @return
	 */
	public static Uri getCollectionAssociation(ContentResolver contentResolver, long bookId, long collectionId) {
		Uri collectionAssociationUri;
		
		String selection = "book_id" + "='" + bookId + "' AND " + "collection_id" + "='" + collectionId + "'";
		Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, selection, null, null);
		
		try {
			if (c.moveToFirst()) {
				long collectionAssociationId = c.getLong(c.getColumnIndexOrThrow("_id"));
				collectionAssociationUri = ContentUris.withAppendedId(Library.CollectionAssociations.CONTENT_URI, collectionAssociationId);
			} else {
				ContentValues assocValues = new ContentValues();
				assocValues.put("collection_id", collectionId);
				assocValues.put("book_id", bookId);
				collectionAssociationUri = contentResolver.insert(Library.CollectionAssociations.CONTENT_URI, assocValues);
			}
		} finally {
			c.close();
		}
		
		return collectionAssociationUri;
	}
	
	/**
	 * Deletes a collection and all associated collections.
	 * @param contentResolver
	 * @param collectionId the id of the collection to remove.
	 */
	public static void deleteCollection(ContentResolver contentResolver, long collectionId) {
		if (LOCAL_LOGV) Debug.log(TAG, "deleteCollection()");
		Uri collectionUri = ContentUris.withAppendedId(Library.Collections.CONTENT_URI, collectionId);
		Cursor c = contentResolver.query(collectionUri, null, null, null, null);
		try {
			// The collection row and its associations are removed only when the collection exists.
			// The collection goes first, then every association carrying its collection_id.
			if (c.moveToFirst()) {
				// Delete the collection
				contentResolver.delete(collectionUri, null, null);
				// Delete all associations with books
				contentResolver.delete(Library.CollectionAssociations.CONTENT_URI,
						"collection_id" + "=" + collectionId, null);
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Retrieves a selection string to filter out books with the collection.
	 * @param contentResolver
	 * @param collectionId
	 * @return
	 */
	public static String getSelectionBooksWithCollection(ContentResolver contentResolver, long collectionId) {
		String selection = null;
		String associationSelection = "collection_id" + "=" + collectionId;
		Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, associationSelection, null, null);
		try {
			if (c.moveToFirst()) {
				StringBuilder selectionBuilder = new StringBuilder();
				selectionBuilder.append("_id").append("=").append(c.getLong(c.getColumnIndexOrThrow("book_id")));
				while (c.moveToNext()) {
					selectionBuilder.append(" OR ").append("_id").append("=").append(c.getLong(c.getColumnIndexOrThrow("book_id")));
				}
				selection = selectionBuilder.toString();
			}
		} finally {
			c.close();
		}
		return selection;
	}
	
	/**
	 * Renames a collection.
	 * @param contentResolver
	 * @param collectionId
	 * @param newCollectionName
	 */
	public static void renameCollection(ContentResolver contentResolver, long collectionId, String newCollectionName) {
		if (LOCAL_LOGV) Debug.log(TAG, "renameCollection() " + collectionId + " " + newCollectionName);
		Uri collectionUri = ContentUris.withAppendedId(Library.Collections.CONTENT_URI, collectionId);
		Cursor c = contentResolver.query(collectionUri, null, null, null, null);
		try {
			// Nothing is written when the id matches no collection. The new name is not checked
			// against existing names.
			if (c.moveToFirst()) {
				ContentValues contentValues = new ContentValues();
				contentValues.put("name", newCollectionName);
				contentResolver.update(collectionUri, contentValues, null, null);
			}
		} finally {
			c.close();
		}
	}
	
	/**
	 * Checks whether a collection name exist or not.
	 * @param contentResolver
	 * @param collectionName
	 * @return true if a collection name exists. False otherwise.
	 */
	public static boolean collectionNameExists(ContentResolver contentResolver, String collectionName) {
		// True when at least one collection has exactly this name.
		String selection = "name" + "='" + escapeSqlString(collectionName) + "'";
		Cursor c = contentResolver.query(Library.Collections.CONTENT_URI, null, selection, null, null);
		try {
			return (c.moveToFirst());
		} finally {
			c.close();
		}
	}
	
	/**
	 * Retrieves a selection string with all books without a collection.
	 * @param contentResolver
	 * @param collectionId
	 * @return
	 */
	public static String getSelectionBooksWithoutCollection(ContentResolver contentResolver, long collectionId) {
		String selection = null;
		String associationSelection = "collection_id" + "=" + collectionId;
		Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, associationSelection, null, null);
		try {
			if (c.moveToFirst()) {
				StringBuilder selectionBuilder = new StringBuilder();
				selectionBuilder.append("_id").append("<>").append(c.getLong(c.getColumnIndexOrThrow("book_id")));
				while (c.moveToNext()) {
					selectionBuilder.append(" AND ").append("_id").append("<>").append(c.getLong(c.getColumnIndexOrThrow("book_id")));
				}
				selection = selectionBuilder.toString();
			}
		} finally {
			c.close();
		}
		return selection;
	}
	
	/**
	 * Creates a new collection if it doesn't exist.
	 * @param contentResolver
	 * @param collectionName
	 * @return The URI of the new collection. Null if no collection is created.
	 */
	public static Uri createCollection(ContentResolver contentResolver, String collectionName) {
		Uri collectionUri = null;
		
		String selection = "name" + "='" + escapeSqlString(collectionName) + "'";
		Cursor c = contentResolver.query(Library.Collections.CONTENT_URI, null, selection, null, null);
		
		try {
			if (c.getCount() == 0) {
				ContentValues collectionValues = new ContentValues();
				collectionValues.put("name", collectionName);
				collectionUri = contentResolver.insert(Library.Collections.CONTENT_URI, collectionValues);
			}
		} finally {
			c.close();
		}
		
		return collectionUri;
	}

	/**
	 * Retrieves a selection string to filter out labels already attached to a book.
	 * @param contentResolver
	 * @param bookId
	 * @return
	 */
	public static String getSelectionLabelsWithoutBook(ContentResolver contentResolver, long bookId) {
		String selection = null;
		String associationSelection = "book_id" + "=" + bookId;
		Cursor c = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, associationSelection, null, null);
		try {
			if (c.moveToFirst()) {
				StringBuilder selectionBuilder = new StringBuilder();
				selectionBuilder.append("_id").append("<>").append(c.getLong(c.getColumnIndexOrThrow("label_id")));
				while (c.moveToNext()) {
					selectionBuilder.append(" AND ").append("_id").append("<>").append(c.getLong(c.getColumnIndexOrThrow("label_id")));
				}
				selection = selectionBuilder.toString();
			}
		} finally {
			c.close();
		}
		return selection;
	}

	/**
	 * Retrieves a selection string to filter out collections already attached to a book.
	 * @param contentResolver
	 * @param bookId
	 * @return
	 */
	public static String getSelectionCollectionsWithoutBook(ContentResolver contentResolver, long bookId) {
		String selection = null;
		String associationSelection = "book_id" + "=" + bookId;
		Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, associationSelection, null, null);
		try {
			if (c.moveToFirst()) {
				StringBuilder selectionBuilder = new StringBuilder();
				selectionBuilder.append("_id").append("<>").append(c.getLong(c.getColumnIndexOrThrow("collection_id")));
				while (c.moveToNext()) {
					selectionBuilder.append(" AND ").append("_id").append("<>").append(c.getLong(c.getColumnIndexOrThrow("collection_id")));
				}
				selection = selectionBuilder.toString();
			}
		} finally {
			c.close();
		}
		return selection;
	}
	
	/**
	 * Builds a selection string for querys based on book queries.
	 * @param bookQuery
	 * @return
	 */
	public static String getSelectionBookQuery(String bookQuery) {
		return "title" + " LIKE " + "'%" + escapeSqlString(bookQuery) + "%'"
			+ " OR " + "author"
				+ " LIKE " + "'%" + escapeSqlString(bookQuery) + "%'";
	}
	
	/**
	 * Builds a selection string for querys based on collection queries.
	 * @param collectionQuery
	 * @return
	 */
	public static String getSelectionCollectionQuery(String collectionQuery) {
		return "name" + " LIKE " + "'%" + escapeSqlString(collectionQuery) + "%'";
	}
	
	/**
	 * Builds a selection string for querys based on label queries.
	 * @param labelQuery
	 * @return
	 */
	public static String getSelectionLabelQuery(String labelQuery) {
		return "name" + " LIKE " + "'%" + escapeSqlString(labelQuery) + "%'";
	}
	
	/**
	 * Checks whether an association between a book and a label exists or not.
	 * @param contentResolver
	 * @param labelId
	 * @param bookId
	 * @return true if the association exists. False if not.
	 */
	public static boolean labelAssociationExists(ContentResolver contentResolver, long labelId, long bookId) {
		// Both ids must match on the same association row.
		String selection = "label_id" + "=" + labelId + " AND " + "book_id" + "=" + bookId;
		Cursor c = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, selection, null, null);
		try {
			return (c.getCount() > 0);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Checks whether an association between a book and a collection exists or not.
	 * @param contentResolver
	 * @param collectionId
	 * @param bookId
	 * @return true if the association exists. False if not.
	 */
	public static boolean collectionAssociationExists(ContentResolver contentResolver, long collectionId, long bookId) {
		String selection = "collection_id" + "=" + collectionId + " AND " + "book_id" + "=" + bookId;
		Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, selection, null, null);
		try {
			return (c.getCount() > 0);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Checks of a label has books or not.
	 * @param contentResolver
	 * @param labelId
	 * @return true if the label has books. False if not.
	 */
	public static boolean labelHasBooks(ContentResolver contentResolver, long labelId) {
		// True when any association row references this label.
		String selection = "label_id" + "=" + labelId;
		Cursor c = contentResolver.query(Library.LabelAssociations.CONTENT_URI, null, selection, null, null);
		try {
			return (c.getCount() > 0);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Checks of a collection has books or not.
	 * @param contentResolver
	 * @param collectionId
	 * @return true if the collection has books. False if not.
	 */
	public static boolean collectionHasBooks(ContentResolver contentResolver, long collectionId) {
		// True when any association row references this collection.
		String selection = "collection_id" + "=" + collectionId;
		Cursor c = contentResolver.query(Library.CollectionAssociations.CONTENT_URI, null, selection, null, null);
		try {
			return (c.getCount() > 0);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Removes a book from a label.
	 * @param contentResolver
	 * @param bookId
	 * @param labelId
	 */
	public static void removeBookFromLabel(ContentResolver contentResolver, long bookId, long labelId) {
		// Removes only the association matching both ids; the book and the label themselves stay.
		contentResolver.delete(Library.LabelAssociations.CONTENT_URI,
				"book_id" + "=" + bookId + " AND " + "label_id" + "=" + labelId, null);
	}
	
	/**
	 * Removes a book from a collection.
	 * @param contentResolver
	 * @param bookId
	 * @param collectionId
	 */
	public static void removeBookFromCollection(ContentResolver contentResolver, long bookId, long collectionId) {
		// Removes only the association matching both ids; the book and the collection themselves
		// stay.
		contentResolver.delete(Library.CollectionAssociations.CONTENT_URI,
				"book_id" + "=" + bookId + " AND " + "collection_id" + "=" + collectionId, null);
	}
	
	/**
	 * Removes a label association.
	 * @param resolver
	 * @param bookId
	 * @param labelId
	 * @return
	 */
	public static boolean removeLabelAssociation(ContentResolver resolver, long bookId, long labelId) {
		// True only when the provider reports at least one association row deleted.
		// removeBookFromLabel runs the same delete without reporting a result.
		String selection = "book_id" + "=" + bookId + " AND " + "label_id" + "=" + labelId;
		return resolver.delete(Library.LabelAssociations.CONTENT_URI, selection, null) > 0;
	}
	
	/**
	 * Removes a collection association.
	 * @param resolver
	 * @param bookId
	 * @param collectionId
	 * @return
	 */
	public static boolean removeCollectionAssociation(ContentResolver resolver, long bookId, long collectionId) {
		// True only when the provider reports at least one association row deleted.
		// removeBookFromCollection runs the same delete without reporting a result.
		String selection = "book_id" + "=" + bookId + " AND " + "collection_id" + "=" + collectionId;
		return resolver.delete(Library.CollectionAssociations.CONTENT_URI, selection, null) > 0;
	}
	
	/**
	 * Retrieves a list of Feedbooks library book ids from book records that have been downloaded.
	 * @param contentResolver
	 * @return
	 */
	@Deprecated
	public static List<Integer> getDownloadedFeedbooksIds(ContentResolver contentResolver) {
		List<Integer> ids = new ArrayList<Integer>();
		
		String[] columns = new String[] { "_id", "issoucefeedbooks", "source_id" };
		// Only rows flagged 1 in issoucefeedbooks are listed. Their source_id values are read as
		// int.
		String selection = "issoucefeedbooks" + "=1";
		
		Cursor c = contentResolver.query(Library.Books.CONTENT_URI,
				columns, selection, null, null);
		try {
			if (c.moveToFirst()) {
				do {
					ids.add(c.getInt(c.getColumnIndexOrThrow("source_id")));
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		
		return ids;
	}
	
	/**
	 * Retrieves the book uri corresponding to a downloaded feedbooks book id.
	 * @param contentResolver
	 * @param feedbooksId
	 * @return
	 */
	@Deprecated
	public static Uri getBookFromFeedbooksId(ContentResolver contentResolver, long feedbooksId) {
		Uri uri = null;
		
		String[] columns = new String[] { "_id", "issoucefeedbooks", "source_id" };
		// Both the flag and the numeric source_id must match. The first matching row's URI is
		// returned, or null.
		String selection = "issoucefeedbooks" + "=1" + " AND " + "source_id" + "=" + feedbooksId;
		
		Cursor c = contentResolver.query(Library.Books.CONTENT_URI,
				columns, selection, null, null);
		try {
			if (c.moveToFirst()) {
				uri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, c.getLong(c.getColumnIndexOrThrow("_id")));
			}
		} finally {
			c.close();
		}
		
		return uri;
	}
	
	/**
	 * Checks whether a Feedbooks ID has already been downloaded or not.
	 * @param contentResolver
	 * @param feedbooksId
	 * @return
	 */
	@Deprecated
	public static boolean isFeedbooksIdDownloaded(ContentResolver contentResolver, long feedbooksId) {
		boolean alreadyDownloaded = false;
		
		String[] columns = new String[] { "_id", "issoucefeedbooks", "source_id" };
		// True when at least one flagged row carries this source_id.
		String selection = "issoucefeedbooks" + "=1" + " AND " + "source_id" + "=" + feedbooksId;
		
		Cursor c = contentResolver.query(Library.Books.CONTENT_URI,
				columns, selection, null, null);
		try {
			if (c.moveToFirst()) {
				alreadyDownloaded = true;
			}
		} finally {
			c.close();
		}
		
		return alreadyDownloaded;
	}
	
	/**
	 * Checks whether a source ID has already been downloaded or not.
	 * @param contentResolver
	 * @param sourceId
	 * @return
	 */
	public static boolean isSourceIdDownloaded(ContentResolver contentResolver, String sourceId) {
		boolean alreadyDownloaded = false;
		
		String[] columns = new String[] { "_id", "source_id" };
		String selection = "source_id" + "=?";
		
		Cursor c = contentResolver.query(Library.Books.CONTENT_URI,
				columns, selection, new String[] { sourceId }, null);
		try {
			if (c.moveToFirst()) {
				alreadyDownloaded = true;
			}
		} finally {
			c.close();
		}
		
		return alreadyDownloaded;
	}

	/**
	 * Checks whether a book using the URI of the book data exist or not.
	 * @param contentResolver
	 * @param bookData
	 * @return True if the book exists. False if not.
	 */
	public static boolean isBookDataDownloaded(ContentResolver contentResolver, String bookData) {
		// Matches the stored _data string exactly, so the same file referenced by a differently
		// written URI is not found.
		if (LOCAL_LOGV) Debug.log(TAG, "isBookDataDownloaded() " + bookData);
		
		boolean alreadyDownloaded = false;
		
		String[] columns = new String[] { "_id", "_data" };
		String selection = "_data" + "=?";
		
		Cursor c = contentResolver.query(Library.Books.CONTENT_URI,
				columns, selection, new String[] { bookData }, null);
		try {
			if (c.moveToFirst()) {
				alreadyDownloaded = true;
			}
		} finally {
			c.close();
		}
		
		return alreadyDownloaded;
	}
	
	/**
	 * Checks whether a book using the title and author exists or not.
	 * @param contentResolver
	 * @param title
	 * @param author
	 * @return True if the book exists. False if not.
	 */
	public static boolean isBookDownloaded(ContentResolver contentResolver, String title, String author) {
		boolean alreadyDownloaded = false;
		
		// A book counts as present when both title and author match exactly on the same row.
		String[] columns = new String[] { "title", "author" };
		String selection = "title" + "=?"
			+ " AND "
			+ "author" + "=?";
		
		Cursor c = contentResolver.query(Library.Books.CONTENT_URI,
				columns, selection, new String[] { title, author }, null);
		try {
			if (c.moveToFirst()) {
				alreadyDownloaded = true;
			}
		} finally {
			c.close();
		}
		
		return alreadyDownloaded;
	}
	
	/**
	 * Retrieves the book uri corresponding to a downloaded book source id.
	 * @param contentResolver
	 * @param sourceId
	 * @return
	 */
	public static Uri getBookUriFromSourceId(ContentResolver contentResolver, String sourceId) {
		// Returns the URI of the first row whose source_id matches, or null when none does.
		Uri uri = null;
		
		String[] columns = new String[] { "_id", "source_id" };
		String selection = "source_id" + "=?";
		
		Cursor c = contentResolver.query(Library.Books.CONTENT_URI,
				columns, selection, new String[] { sourceId }, null);
		try {
			if (c.moveToFirst()) {
				uri = ContentUris.withAppendedId(Library.Books.CONTENT_URI, c.getLong(c.getColumnIndexOrThrow("_id")));
			}
		} finally {
			c.close();
		}
		
		return uri;
	}
	
}
