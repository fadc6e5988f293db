/*
 * Exposes a SQLite library database of books, bookmarks, labels, collections and two association
 * tables (books to labels, books to collections) through content URIs under a single authority.
 * Each of query, insert, update, delete and getType first maps the incoming URI to an integer code
 * with the shared uriMatcher. It then switches on that code to pick a table and, for row or
 * relation URIs, a where clause built from the path segments. All of them use the one libraryDB
 * handle that onCreate opens through DatabaseHelper, so onCreate must run before any other call.
 * Writes notify observers of a URI, and query cursors register on the requested URI so they hear
 * those notifications.
 */
package com.velsavo.android.oreilly.aad.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class LibraryContentProvider extends ContentProvider {

	/**
	 * Every URI the matcher accepts must carry this authority; any other authority gives NO_MATCH,
	 * and each method's default branch throws.
	 */
	private static final String AUTHORITY = "com.velsavo.android.oreilly.aad.provider.library";

	private static final String DATABASE_NAME = "library.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file; raising it runs
	 * onUpgrade, which drops every table and all rows.
	 */
	private static final int DATABASE_VERSION = 11;

	/**
	 * Each table name is also the first path segment registered in uriMatcher, so renaming one
	 * changes both the schema and the public URI paths.
	 */
	private static final String DATABASE_BOOKS_TABLE = "books";
	private static final String DATABASE_BOOKMARKS_TABLE = "bookmarks";
	private static final String DATABASE_LABELS_TABLE = "labels";
	private static final String DATABASE_LABELASSOCIATIONS_TABLE = "labelassociations";
	private static final String DATABASE_COLLECTIONS_TABLE = "collections";
	private static final String DATABASE_COLLECTIONASSOCIATIONS_TABLE = "collectionassociations";

	/**
	 * Match codes returned by uriMatcher; every switch keys on them, so each must stay distinct.
	 * The _ID codes address one row by the numeric segment after the table name. Of the read-only
	 * codes, SEARCH is handled only by query; the relation codes from LABEL_BOOKS to
	 * AUTHOR_OTHERBOOKS are handled by query and getType, and insert, update and delete throw for
	 * them.
	 */
	private static final int SEARCH = 0;
	private static final int BOOKS = 1;
	private static final int BOOK_ID = 2;
	private static final int BOOKMARKS = 3;
	private static final int BOOKMARK_ID = 4;
	private static final int LABELS = 5;
	private static final int LABEL_ID = 6;
	private static final int LABELASSOCIATIONS = 7;
	private static final int LABELASSOCIATION_ID = 8;
	private static final int COLLECTIONS = 9;
	private static final int COLLECTION_ID = 10;
	private static final int COLLECTIONASSOCIATIONS = 11;
	private static final int COLLECTIONASSOCIATION_ID = 12;
	private static final int LABEL_BOOKS = 13;
	private static final int LABEL_OTHERBOOKS = 14;
	private static final int COLLECTION_BOOKS = 15;
	private static final int COLLECTION_OTHERBOOKS = 16;
	private static final int BOOK_LABELS = 17;
	private static final int BOOK_OTHERLABELS = 18;
	private static final int BOOK_COLLECTIONS = 19;
	private static final int BOOK_OTHERCOLLECTIONS = 20;
	private static final int AUTHOR_BOOKS = 21;
	private static final int AUTHOR_OTHERBOOKS = 22;

	/**
	 * Starts from NO_MATCH, so an unregistered path yields that code and reaches each method's
	 * default throw. The # wildcard accepts only digits, so books/abc does not match BOOK_ID,
	 * while * accepts any single segment, such as an author name.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		// Both forms route to SEARCH. The query branch takes the segment after
		// search_suggest_query as the term; the bare form has none and lists every book.
		uriMatcher.addURI(AUTHORITY, "search_suggest_query", SEARCH);
		uriMatcher.addURI(AUTHORITY, "search_suggest_query/*", SEARCH);
		uriMatcher.addURI(AUTHORITY, DATABASE_BOOKS_TABLE, BOOKS);
		uriMatcher.addURI(AUTHORITY, DATABASE_BOOKS_TABLE + "/#", BOOK_ID);
		uriMatcher.addURI(AUTHORITY, DATABASE_BOOKS_TABLE + "/#/labels",
				BOOK_LABELS);
		uriMatcher.addURI(AUTHORITY, DATABASE_BOOKS_TABLE + "/#/otherlabels",
				BOOK_OTHERLABELS);
		uriMatcher.addURI(AUTHORITY, DATABASE_BOOKS_TABLE + "/#/collections",
				BOOK_COLLECTIONS);
		uriMatcher.addURI(AUTHORITY,
				DATABASE_BOOKS_TABLE + "/#/othercollections",
				BOOK_OTHERCOLLECTIONS);
		uriMatcher.addURI(AUTHORITY, DATABASE_BOOKMARKS_TABLE, BOOKMARKS);
		uriMatcher.addURI(AUTHORITY, DATABASE_BOOKMARKS_TABLE + "/#",
				BOOKMARK_ID);
		uriMatcher.addURI(AUTHORITY, DATABASE_LABELS_TABLE, LABELS);
		uriMatcher.addURI(AUTHORITY, DATABASE_LABELS_TABLE + "/#", LABEL_ID);
		uriMatcher.addURI(AUTHORITY, DATABASE_LABELS_TABLE + "/#/books",
				LABEL_BOOKS);
		uriMatcher.addURI(AUTHORITY, DATABASE_LABELS_TABLE + "/#/otherbooks",
				LABEL_OTHERBOOKS);
		uriMatcher.addURI(AUTHORITY, DATABASE_LABELASSOCIATIONS_TABLE,
				LABELASSOCIATIONS);
		uriMatcher.addURI(AUTHORITY, DATABASE_LABELASSOCIATIONS_TABLE + "/#",
				LABELASSOCIATION_ID);
		uriMatcher.addURI(AUTHORITY, DATABASE_COLLECTIONS_TABLE, COLLECTIONS);
		uriMatcher.addURI(AUTHORITY, DATABASE_COLLECTIONS_TABLE + "/#",
				COLLECTION_ID);
		uriMatcher.addURI(AUTHORITY, DATABASE_COLLECTIONS_TABLE + "/#/books",
				COLLECTION_BOOKS);
		uriMatcher.addURI(AUTHORITY,
				DATABASE_COLLECTIONS_TABLE + "/#/otherbooks",
				COLLECTION_OTHERBOOKS);
		uriMatcher.addURI(AUTHORITY, DATABASE_COLLECTIONASSOCIATIONS_TABLE,
				COLLECTIONASSOCIATIONS);
		uriMatcher.addURI(AUTHORITY, DATABASE_COLLECTIONASSOCIATIONS_TABLE
				+ "/#", COLLECTIONASSOCIATION_ID);
		// The author segment is free text; query escapes it before putting it in the where clause.
		uriMatcher.addURI(AUTHORITY, "authors/*/books", AUTHOR_BOOKS);
		uriMatcher.addURI(AUTHORITY, "authors/*/otherbooks", AUTHOR_OTHERBOOKS);
	}

	/**
	 * Opened once in onCreate and shared by every CRUD method below.
	 */
	private SQLiteDatabase libraryDB;
	/**
	 * Maps the column names a suggestion query may request to SQL expressions over the books
	 * table, so title, author and _id come back under the SearchManager suggestion column names.
	 * query installs it only for SEARCH; with a null projection the builder selects every value in
	 * this map.
	 */
	private static final HashMap<String, String> SUGGESTION_PROJECTION_MAP;
	static {
		SUGGESTION_PROJECTION_MAP = new HashMap<String, String>();
		SUGGESTION_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
				"title AS "
						+ SearchManager.SUGGEST_COLUMN_TEXT_1);
		SUGGESTION_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_TEXT_2,
				"author AS "
						+ SearchManager.SUGGEST_COLUMN_TEXT_2);
		// The row id is exposed as intent data while _id stays mapped on its own below, because
		// Android cursor adapters require an _id column.
		SUGGESTION_PROJECTION_MAP.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, BaseColumns._ID + " AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		SUGGESTION_PROJECTION_MAP.put(BaseColumns._ID, BaseColumns._ID);
	}

	/**
	 * Creates the schema when the database file is new and rebuilds it when DATABASE_VERSION
	 * changes; only the provider's onCreate uses it.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Of the text columns, only title and _data reject NULL; the is* flags and
			// created_date default to 0, so an insert may omit them.
			db
					.execSQL("CREATE TABLE "
							+ DATABASE_BOOKS_TABLE
							+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "title TEXT NOT NULL, "
							+ "author TEXT, "
							+ "date TEXT, "
							+ "publisher TEXT, "
							+ "_data TEXT NOT NULL, "
							+ "_cover TEXT, "
							+ "_thumb_cover TEXT, "
							+ "note TEXT, "
							+ "rating INTEGER, "
							+ "last_position INTEGER, "
							+ "isstarted"
							+ " INTEGER NOT NULL DEFAULT 0, "
							+ "isfinished"
							+ " INTEGER NOT NULL DEFAULT 0, "
							+ "iscurrent"
							+ " INTEGER NOT NULL DEFAULT 0, "
							+ "issoucefeedbooks"
							+ " INTEGER NOT NULL DEFAULT 0, "
							+ "created_date"
							+ " INTEGER NOT NULL DEFAULT 0, "
							+ "last_date INTEGER, "
							+ "finished_date INTEGER, "
							+ "source_id INTEGER"
							+ ");");
			// book_id, spine_index, position and created_date are NOT NULL with no default, so an
			// insert that omits any of them fails and insert throws SQLException.
			db
					.execSQL("CREATE TABLE "
							+ DATABASE_BOOKMARKS_TABLE
							+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "book_id"
							+ " INTEGER NOT NULL, "
							+ "spine_index"
							+ " INTEGER NOT NULL, "
							+ "position"
							+ " FLOAT NOT NULL, "
							+ "title TEXT, "
							+ "note TEXT, "
							+ "chapter TEXT, "
							+ "isbookmark"
							+ " INTEGER NOT NULL DEFAULT 0, "
							+ "created_date"
							+ " INTEGER NOT NULL, "
							+ "modified_date"
							+ " INTEGER NOT NULL DEFAULT 0" + ");");
			db
					.execSQL("CREATE TABLE "
							+ DATABASE_LABELS_TABLE
							+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "name TEXT NOT NULL" +
							");");
			// Association rows hold bare ids with no foreign key or uniqueness constraint, so one
			// pair can be stored twice, and deleting a book or label leaves its association rows
			// until they are deleted through their own URIs.
			db
					.execSQL("CREATE TABLE "
							+ DATABASE_LABELASSOCIATIONS_TABLE
							+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "label_id"
							+ " INTEGER NOT NULL, "
							+ "book_id"
							+ " INTEGER NOT NULL" + ");");
			db
					.execSQL("CREATE TABLE "
							+ DATABASE_COLLECTIONS_TABLE
							+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "name"
							+ " TEXT NOT NULL, "
							+ "note"
							+ " TEXT" + ");");
			db
					.execSQL("CREATE TABLE "
							+ DATABASE_COLLECTIONASSOCIATIONS_TABLE
							+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
							+ "collection_id"
							+ " INTEGER NOT NULL, "
							+ "book_id"
							+ " INTEGER NOT NULL" + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("Content provider database", "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BOOKS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_BOOKMARKS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_LABELS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS "
					+ DATABASE_LABELASSOCIATIONS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_COLLECTIONS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS "
					+ DATABASE_COLLECTIONASSOCIATIONS_TABLE);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		libraryDB = dbHelper.getWritableDatabase();
		return libraryDB != null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		String id;
		switch (uriMatcher.match(uri)) {
		case BOOKS:
			count = libraryDB.delete(DATABASE_BOOKS_TABLE, selection,
					selectionArgs);
			break;
		case BOOK_ID:
			// Segment 0 is the table name and segment 1 the id, which the # pattern has already
			// limited to digits.
			id = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(
							DATABASE_BOOKS_TABLE,
							BaseColumns._ID
									+ " = "
									+ id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case BOOKMARKS:
			count = libraryDB.delete(DATABASE_BOOKMARKS_TABLE, selection,
					selectionArgs);
			break;
		case BOOKMARK_ID:
			id = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(
							DATABASE_BOOKMARKS_TABLE,
							BaseColumns._ID
									+ " = "
									+ id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case LABELS:
			count = libraryDB.delete(DATABASE_LABELS_TABLE, selection,
					selectionArgs);
			break;
		case LABEL_ID:
			id = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(
							DATABASE_LABELS_TABLE,
							BaseColumns._ID
									+ " = "
									+ id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case LABELASSOCIATIONS:
			count = libraryDB.delete(DATABASE_LABELASSOCIATIONS_TABLE,
					selection, selectionArgs);
			break;
		case LABELASSOCIATION_ID:
			id = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(
							DATABASE_LABELASSOCIATIONS_TABLE,
							BaseColumns._ID
									+ " = "
									+ id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case COLLECTIONS:
			count = libraryDB.delete(DATABASE_COLLECTIONS_TABLE, selection,
					selectionArgs);
			break;
		case COLLECTION_ID:
			id = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(
							DATABASE_COLLECTIONS_TABLE,
							BaseColumns._ID
									+ " = "
									+ id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		case COLLECTIONASSOCIATIONS:
			count = libraryDB.delete(DATABASE_COLLECTIONASSOCIATIONS_TABLE,
					selection, selectionArgs);
			break;
		case COLLECTIONASSOCIATION_ID:
			id = uri.getPathSegments().get(1);
			count = libraryDB
					.delete(
							DATABASE_COLLECTIONASSOCIATIONS_TABLE,
							BaseColumns._ID
									+ " = "
									+ id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""),
							selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Reached for every matched URI, so observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		switch (uriMatcher.match(uri)) {
		case BOOKS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.books";
			break;
		case BOOK_ID:
			type = "vnd.android.cursor.item/vnd.velsavo.aad.book";
			break;
		case LABEL_BOOKS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.books";
			break;
		case LABEL_OTHERBOOKS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.books";
			break;
		case AUTHOR_BOOKS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.books";
			break;
		case AUTHOR_OTHERBOOKS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.books";
			break;
		case COLLECTION_BOOKS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.books";
			break;
		case COLLECTION_OTHERBOOKS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.books";
			break;
		case BOOKMARKS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.bookmarks";
			break;
		case BOOKMARK_ID:
			type = "vnd.android.cursor.item/vnd.velsavo.aad.bookmark";
			break;
		case LABELS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.labels";
			break;
		case LABEL_ID:
			type = "vnd.android.cursor.item/vnd.velsavo.aad.label";
			break;
		case BOOK_LABELS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.labels";
			break;
		case BOOK_OTHERLABELS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.labels";
			break;
		case LABELASSOCIATIONS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.labelassociations";
			break;
		case LABELASSOCIATION_ID:
			type = "vnd.android.cursor.item/vnd.velsavo.aad.labelassociation";
			break;
		case COLLECTIONS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.collections";
			break;
		case COLLECTION_ID:
			type = "vnd.android.cursor.item/vnd.velsavo.aad.collection";
			break;
		case BOOK_COLLECTIONS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.collections";
			break;
		case BOOK_OTHERCOLLECTIONS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.collections";
			break;
		case COLLECTIONASSOCIATIONS:
			type = "vnd.android.cursor.dir/vnd.velsavo.aad.collectionassociations";
			break;
		case COLLECTIONASSOCIATION_ID:
			type = "vnd.android.cursor.item/vnd.velsavo.aad.collectionassociation";
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table;
		Uri outUri;
		switch (uriMatcher.match(uri)) {
		case BOOKS:
			table = DATABASE_BOOKS_TABLE;
			outUri = Library.Books.CONTENT_URI;
			break;
		case BOOKMARKS:
			table = DATABASE_BOOKMARKS_TABLE;
			outUri = Library.Bookmarks.CONTENT_URI;
			break;
		case LABELS:
			table = DATABASE_LABELS_TABLE;
			outUri = Library.Labels.CONTENT_URI;
			break;
		case LABELASSOCIATIONS:
			table = DATABASE_LABELASSOCIATIONS_TABLE;
			outUri = Library.LabelAssociations.CONTENT_URI;
			break;
		case COLLECTIONS:
			table = DATABASE_COLLECTIONS_TABLE;
			outUri = Library.Collections.CONTENT_URI;
			break;
		case COLLECTIONASSOCIATIONS:
			table = DATABASE_COLLECTIONASSOCIATIONS_TABLE;
			outUri = Library.CollectionAssociations.CONTENT_URI;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

		// SQLiteDatabase.insert returns -1 when the row cannot be written, for example on a NOT
		// NULL violation, so a non-positive id becomes an SQLException.
		long rowID = libraryDB.insert(table, "", values);
		if (rowID > 0) {
			Uri _uri = ContentUris.withAppendedId(outUri, rowID);
			getContext().getContentResolver().notifyChange(_uri, null);
			return _uri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
		String table;
		String defaultOrder;

		switch (uriMatcher.match(uri)) {
		case SEARCH:
			table = DATABASE_BOOKS_TABLE;
			defaultOrder = "title ASC";

			String query = uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : null;
			// isEmpty also catches an empty last segment, which likewise lists every book.
			if (!TextUtils.isEmpty(query)) {
				/*
				 * Match the search term anywhere in the author or the title
				 */
				sqLiteQueryBuilder.appendWhere("author LIKE ");
				// appendWhereEscapeString quotes the term and doubles any single quote, so the
				// term stays a literal, though % and _ inside it still act as LIKE wildcards.
				// Example: term tol gives author LIKE '%tol%' OR title LIKE '%tol%'.
				sqLiteQueryBuilder.appendWhereEscapeString('%' + query + '%');
				sqLiteQueryBuilder.appendWhere(" OR ");
				sqLiteQueryBuilder.appendWhere("title LIKE ");
				sqLiteQueryBuilder.appendWhereEscapeString('%' + query + '%');
			}

			// Installed for this case only, so every other code returns raw column names.
			sqLiteQueryBuilder.setProjectionMap(SUGGESTION_PROJECTION_MAP);
			break;
		case BOOKS:
			table = DATABASE_BOOKS_TABLE;
			defaultOrder = "title ASC";
			break;
		case BOOK_ID:
			table = DATABASE_BOOKS_TABLE;
			defaultOrder = "title ASC";
			sqLiteQueryBuilder.appendWhere(BaseColumns._ID + " = "
					+ uri.getPathSegments().get(1));
			break;
		case LABEL_BOOKS:
			table = DATABASE_BOOKS_TABLE;
			defaultOrder = "title ASC";
			// Example: labels/3/books keeps books whose _id is in SELECT book_id FROM
			// labelassociations WHERE label_id=3.
			sqLiteQueryBuilder.appendWhere(BaseColumns._ID + " IN (SELECT "
					+ "book_id FROM "
					+ DATABASE_LABELASSOCIATIONS_TABLE + " WHERE "
					+ "label_id="
					+ uri.getPathSegments().get(1) + ")");
			break;
		case LABEL_OTHERBOOKS:
			table = DATABASE_BOOKS_TABLE;
			defaultOrder = "title ASC";
			// Complement of LABEL_BOOKS; since book_id is NOT NULL, the two lists together cover
			// every book exactly once for a given label.
			sqLiteQueryBuilder
					.appendWhere(BaseColumns._ID + " NOT IN (SELECT "
							+ "book_id"
							+ " FROM " + DATABASE_LABELASSOCIATIONS_TABLE
							+ " WHERE "
							+ "label_id="
							+ uri.getPathSegments().get(1) + ")");
			break;
		case AUTHOR_BOOKS:
			table = DATABASE_BOOKS_TABLE;
			defaultOrder = "title ASC";
			// Exact match on the decoded author segment, case-sensitive under SQLite's default
			// collation.
			sqLiteQueryBuilder.appendWhere("author=");
			sqLiteQueryBuilder.appendWhereEscapeString(uri.getPathSegments()
					.get(1));
			break;
		case AUTHOR_OTHERBOOKS:
			table = DATABASE_BOOKS_TABLE;
			defaultOrder = "title ASC";
			// Books with a NULL author satisfy neither author= nor author<>, so they appear under
			// no author URI.
			sqLiteQueryBuilder.appendWhere("author<>");
			sqLiteQueryBuilder.appendWhereEscapeString(uri.getPathSegments()
					.get(1));
			break;
		case COLLECTION_BOOKS:
			table = DATABASE_BOOKS_TABLE;
			defaultOrder = "title ASC";
			sqLiteQueryBuilder.appendWhere(BaseColumns._ID + " IN (SELECT "
					+ "book_id FROM "
					+ DATABASE_COLLECTIONASSOCIATIONS_TABLE + " WHERE "
					+ "collection_id="
					+ uri.getPathSegments().get(1) + ")");
			break;
		case COLLECTION_OTHERBOOKS:
			table = DATABASE_BOOKS_TABLE;
			defaultOrder = "title ASC";
			sqLiteQueryBuilder.appendWhere(BaseColumns._ID
					+ " NOT IN (SELECT "
					+ "book_id FROM "
					+ DATABASE_COLLECTIONASSOCIATIONS_TABLE + " WHERE "
					+ "collection_id="
					+ uri.getPathSegments().get(1) + ")");
			break;
		case BOOKMARKS:
			table = DATABASE_BOOKMARKS_TABLE;
			defaultOrder = "modified_date DESC";
			break;
		case BOOKMARK_ID:
			table = DATABASE_BOOKMARKS_TABLE;
			defaultOrder = "modified_date DESC";
			sqLiteQueryBuilder.appendWhere(BaseColumns._ID + " = "
					+ uri.getPathSegments().get(1));
			break;
		case LABELS:
			table = DATABASE_LABELS_TABLE;
			defaultOrder = "name ASC";
			break;
		case LABEL_ID:
			table = DATABASE_LABELS_TABLE;
			defaultOrder = "name ASC";
			sqLiteQueryBuilder.appendWhere(BaseColumns._ID + " = "
					+ uri.getPathSegments().get(1));
			break;
		case LABELASSOCIATIONS:
			table = DATABASE_LABELASSOCIATIONS_TABLE;
			defaultOrder = "book_id ASC, label_id ASC";
			break;
		case LABELASSOCIATION_ID:
			table = DATABASE_LABELASSOCIATIONS_TABLE;
			defaultOrder = "book_id ASC, label_id ASC";
			sqLiteQueryBuilder.appendWhere(BaseColumns._ID + " = "
					+ uri.getPathSegments().get(1));
			break;
		case BOOK_LABELS:
			table = DATABASE_LABELS_TABLE;
			defaultOrder = "name ASC";
			// Mirror of LABEL_BOOKS in the other direction: it finds the label ids linked to the
			// book whose id is in segment 1.
			sqLiteQueryBuilder.appendWhere(BaseColumns._ID + " IN (SELECT "
					+ "label_id FROM "
					+ DATABASE_LABELASSOCIATIONS_TABLE + " WHERE "
					+ "book_id="
					+ uri.getPathSegments().get(1) + ")");
			break;
		case BOOK_OTHERLABELS:
			table = DATABASE_LABELS_TABLE;
			defaultOrder = "name ASC";
			sqLiteQueryBuilder
					.appendWhere(BaseColumns._ID + " NOT IN (SELECT "
							+ "label_id"
							+ " FROM " + DATABASE_LABELASSOCIATIONS_TABLE
							+ " WHERE "
							+ "book_id="
							+ uri.getPathSegments().get(1) + ")");
			break;
		case BOOK_COLLECTIONS:
			table = DATABASE_COLLECTIONS_TABLE;
			defaultOrder = "name ASC";
			// Same pattern over collectionassociations; books/4/collections keeps collections
			// linked to book 4, and the next case keeps the rest.
			sqLiteQueryBuilder.appendWhere(BaseColumns._ID + " IN (SELECT "
					+ "collection_id"
					+ " FROM " + DATABASE_COLLECTIONASSOCIATIONS_TABLE
					+ " WHERE book_id"
					+ "=" + uri.getPathSegments().get(1) + ")");
			break;
		case BOOK_OTHERCOLLECTIONS:
			table = DATABASE_COLLECTIONS_TABLE;
			defaultOrder = "name ASC";
			sqLiteQueryBuilder
					.appendWhere(BaseColumns._ID + " NOT IN (SELECT "
							+ "collection_id"
							+ " FROM " + DATABASE_COLLECTIONASSOCIATIONS_TABLE
							+ " WHERE "
							+ "book_id"
							+ "=" + uri.getPathSegments().get(1) + ")");
			break;
		case COLLECTIONS:
			table = DATABASE_COLLECTIONS_TABLE;
			defaultOrder = "name ASC";
			break;
		case COLLECTION_ID:
			table = DATABASE_COLLECTIONS_TABLE;
			defaultOrder = "name ASC";
			sqLiteQueryBuilder.appendWhere(BaseColumns._ID + " = "
					+ uri.getPathSegments().get(1));
			break;
		case COLLECTIONASSOCIATIONS:
			table = DATABASE_COLLECTIONASSOCIATIONS_TABLE;
			defaultOrder = "book_id ASC, collection_id ASC";
			break;
		case COLLECTIONASSOCIATION_ID:
			table = DATABASE_COLLECTIONASSOCIATIONS_TABLE;
			defaultOrder = "book_id ASC, collection_id ASC";
			sqLiteQueryBuilder.appendWhere(BaseColumns._ID + " = "
					+ uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}

        // Set after the switch so each branch only has to choose a table name.
        sqLiteQueryBuilder.setTables(table);
        
		String orderBy;
		// A non-empty caller sortOrder replaces the default entirely; the two are never combined.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = defaultOrder;
		} else {
			orderBy = sortOrder;
		}
		Cursor c = sqLiteQueryBuilder.query(libraryDB, projection, selection,
				selectionArgs, null, null, orderBy);
		// Registers the cursor on the requested URI and the URIs beneath it, so inserting books/42
		// refreshes a books cursor. Relation cursors such as labels/3/books are not beneath the
		// table URIs that writes notify.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		String table;
		int count;
		String id;
		switch (uriMatcher.match(uri)) {
		case BOOKS:
			table = DATABASE_BOOKS_TABLE;
			break;
		case BOOK_ID:
			table = DATABASE_BOOKS_TABLE;
			id = uri.getPathSegments().get(1);
			// Overwrites the parameter so the single update call below serves both cases; labels/7
			// with a null selection becomes _id = 7.
			selection = BaseColumns._ID
					+ " = "
					+ id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		case BOOKMARKS:
			table = DATABASE_BOOKMARKS_TABLE;
			break;
		case BOOKMARK_ID:
			table = DATABASE_BOOKMARKS_TABLE;
			id = uri.getPathSegments().get(1);
			selection = BaseColumns._ID
					+ " = "
					+ id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		case LABELS:
			table = DATABASE_LABELS_TABLE;
			break;
		case LABEL_ID:
			table = DATABASE_LABELS_TABLE;
			id = uri.getPathSegments().get(1);
			selection = BaseColumns._ID
					+ " = "
					+ id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		case COLLECTIONS:
			table = DATABASE_COLLECTIONS_TABLE;
			break;
		case COLLECTION_ID:
			table = DATABASE_COLLECTIONS_TABLE;
			id = uri.getPathSegments().get(1);
			selection = BaseColumns._ID
					+ " = "
					+ id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		case LABELASSOCIATIONS:
			table = DATABASE_LABELASSOCIATIONS_TABLE;
			break;
		case LABELASSOCIATION_ID:
			table = DATABASE_LABELASSOCIATIONS_TABLE;
			id = uri.getPathSegments().get(1);
			selection = BaseColumns._ID
					+ " = "
					+ id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		case COLLECTIONASSOCIATIONS:
			table = DATABASE_COLLECTIONASSOCIATIONS_TABLE;
			break;
		case COLLECTIONASSOCIATION_ID:
			table = DATABASE_COLLECTIONASSOCIATIONS_TABLE;
			id = uri.getPathSegments().get(1);
			selection = BaseColumns._ID
					+ " = "
					+ id
					+ (!TextUtils.isEmpty(selection) ? " AND (" + selection
							+ ')' : "");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		count = libraryDB.update(table, values, selection, selectionArgs);
		// Notifies the incoming URI whether or not any row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
