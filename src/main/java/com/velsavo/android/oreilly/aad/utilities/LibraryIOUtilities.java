package com.velsavo.android.oreilly.aad.utilities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;

import com.velsavo.android.oreilly.aad.R;
import com.velsavo.android.oreilly.aad.epub.model.Opf;
import com.velsavo.android.oreilly.aad.epub.model.OpfMetadata;
import com.velsavo.android.oreilly.aad.epub.model.OpfMetadataSubject;
import com.velsavo.android.oreilly.aad.epub.parser.EpubUtilities;
import com.velsavo.android.oreilly.aad.provider.Library;
import com.velsavo.android.oreilly.aad.provider.LibraryContentProviderUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Utility functions for library files. Uses
 * Environment.getExternalStorageDirectory(); to get a place to store files, and
 * File().mkdirs(); to create directories.
 */
public class LibraryIOUtilities {

    // debugging
    private static final String TAG = "LibraryIOUtilities";
    /**
     * This flag guards only some log calls. The other Debug.log calls run regardless.
     */
    private static final boolean LOCAL_LOGV = true;

    // file system settings for books
    private static final String LIBRARYDIR = "eBooks"; // non-hidden dir
    /**
     * The import dir is a visible subfolder of eBooks, while the cache dirs use dot names so they
     * stay hidden.
     */
    private static final String IMPORTDIR = "import"; // subdir of library
    private static final String BOOKCACHEDIR = ".cache";
    private static final String IMPORTCACHEDIR = ".import";
    private static final String DOWNLOADCACHEDIR = ".download";

    // book covers, as PNG
    private static final String COVER_PNG_FILENAME = ".cover.png";
    private static final String THUMBNAIL_PNG_FILENAME = ".thumbcover.png";

    // Hide books from media players
    private static final String NOMEDIA_FILENAME = ".nomedia";
    /**
     * The cap applies to each formatted name. The book file "author - title.epub" can therefore
     * reach 70 + 3 + 70 + 5 = 148 characters.
     */
    private static final int IOMAXLENGTH = 70;

    /**
     * Constructor prevents instantiation.
     */
    private LibraryIOUtilities() {
    }

    /**
     * Private static helper functions
     */

    /**
     * Create directory if it doesn't exist.
     * 
     * @return File
     */
    private static File getDir(File dir) {
        // mkdirs() creates missing parents. Both return values are ignored, so the returned
        // directory may still not exist; getDir never reports failure.
        dir.mkdirs();
        dir.mkdir();
        return dir;
    }

    /**
     * Get library directory, create if doesn't exist.
     * 
     * @return File
     */
    private static File getLibraryDir() {
        final File file = new File(Environment.getExternalStorageDirectory(),
                LIBRARYDIR);
        Debug.log(TAG, "getLibraryDir() " + file.getPath());
        return getDir(file);
    }

    /**
     * Get import directory, create if doesn't exist.
     * 
     * @return File
     */
    public static File getImportDir() {
        final File file = new File(getLibraryDir(), IMPORTDIR);
        Debug.log(TAG, "getImportDir() " + file.getPath());
        return getDir(file);
    }

    /**
     * Get book directory, create if doesn't exist. Directory path is formatted,
     * that is, not cannonicalized.
     * 
     * @param author
     * @param title
     * @return File
     */
    private static File getBookDir(String author, String title) {
        // Callers pass either raw or already formatted names. The title is formatted again here
        // either way.
        title = formatString(title);
        final File file = new File(getAuthorDir(author), title);
        Debug.log(TAG, "getBookDir() " + file.getPath());
        final File directory = getDir(file);

        try {
            // An empty .nomedia file keeps the media scanner from indexing the covers stored
            // beside the book.
            final File nomedia = new File(directory, NOMEDIA_FILENAME);
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return directory;
    }

    /**
     * Get author directory, create if doesn't exist. Directory has is
     * formatted, that is, not cannonicalized.
     * 
     * @param author
     * @return File
     */
    private static File getAuthorDir(String author) {
        author = formatString(author);
        final File file = new File(getLibraryDir(), author);
        Debug.log(TAG, "getAuthorDir() " + file.getPath());
        return getDir(file);
    }

    /**
     * Format a string to use as file name. Remove or replace unwanted
     * characters, leading and trailing whitespace.
     * 
     * @param str
     * @return String The formatted string.
     */
    private static String formatString(String str) {
        // Remove problematic characters, replace newlines and tabs with
        // spaces, trim whitespace.
        str = str.replaceAll("[\"|'|\\|/|:|#|$|^|&|*|?|.]", "");
        // Inside the brackets "|" is a literal character, not alternation, so pipes are removed
        // too, by the previous line.
        str = str.replaceAll("[\n|\r|\t]", " ");
        str = str.trim();
        // Shorten long names.
        if (str.length() > IOMAXLENGTH) {
            // Names longer than IOMAXLENGTH are cut, not rejected. For example, a 100-character
            // title keeps its first 70 characters, trimmed again so that a cut before a space
            // gives the same name when it is formatted a second time.
            str = str.substring(0, IOMAXLENGTH).trim();
        }

        return str;
    }

    /**
     * Determine whether a file lies inside the given directory.
     * 
     * @param dir
     * @param file
     * @return boolean
     * @throws IOException
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The separator is appended so a sibling sharing the prefix does not count as inside. For
        // example, "/x/.import2/a" starts with "/x/.import" but not with "/x/.import/". Canonical
        // paths resolve ".." and symlinks before the comparison.
        final String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Public functions
     */

    /**
     * Get download cache directory, create if doesn't exist.
     * 
     * @return File
     * @throws IOException
     */
    public static File getDownloadCacheDir() throws IOException {
        final File file = new File(getLibraryDir(), DOWNLOADCACHEDIR);
        Debug.log(TAG, "getDownloadCacheDir() " + file.getPath());
        return getCacheDir(file);
    }

    /**
     * Get import cache directory, create if doesn't exist.
     * 
     * @return File
     * @throws IOException
     */
    public static File getImportCacheDir() throws IOException {
        final File file = new File(getLibraryDir(), IMPORTCACHEDIR);
        Debug.log(TAG, "getImportCacheDir() " + file.getPath());
        return getCacheDir(file);
    }

    /**
     * Create a cache directory, throw exception if fails.
     * 
     * @return File
     * @param cacheDir
     * @throws IOException
     */
    private static File getCacheDir(File cacheDir) throws IOException {

        // Create directory if it doesn't exist
        cacheDir.mkdirs();
        cacheDir.mkdir();

        // mkdirs() also returns false when the directory already exists, so existence is checked
        // directly instead.
        if (!cacheDir.exists()) {
            if (LOCAL_LOGV)
                Debug.log(TAG,
                        "getCacheDir() directory could not be created");
            throw new IOException();
        }

        // Make sure dir can be written to
        if (!cacheDir.canWrite()) {
            if (LOCAL_LOGV)
                Debug.log(TAG,
                        "getCacheDir() directory cannot be written to");
            throw new IOException();
        }

        return cacheDir;
    }

    /**
     * See if it's possible to save to the download cache.
     * 
     * @return boolean
     */
    public static boolean isDownloadCacheDirAvailable() {
        try {
            getDownloadCacheDir();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Get a unique directory in the book cache dir of the context.
     * 
     * @param context
     * @return File
     */
    public static File getBookCacheDir(Context context) {
        // The directory is named by the current time in milliseconds. Two calls in the same
        // millisecond get the same directory.
        final File file = new File(bookCacheDir(context),
                String.valueOf(System.currentTimeMillis()));
        file.mkdirs();
        file.mkdir();
        Debug.log(TAG, "getBookCacheDir() " + file.getPath());
        return file;
    }

    /**
     * Get the book cache directory inside the context's files dir.
     * 
     * @param context
     * @return File
     */
    private static File bookCacheDir(Context context) {
        return new File(context.getFilesDir(), BOOKCACHEDIR);
    }

    /**
     * Determine if the book cache directory is empty. A directory that had to
     * be created is considered empty.
     * 
     * @param context
     * @return boolean
     */
    public static boolean isBookCacheDirEmpty(Context context) {
        final File cacheDir = bookCacheDir(context);

        // Create temporary directory if it doesn't exist
        if (cacheDir.mkdirs()) {
            return true;
        }

        if (cacheDir.mkdir()) {
            return true;
        }

        // If dir contains file then not empty.
        return cacheDir.list().length < 1;
    }

    /**
     * Functions for clearing contents of a directory.
     * 
     * @throws IOException
     */
    public static void emptyDownloadCacheDir() throws IOException {
        // emptyDir removes the contents but keeps the directory itself.
        LibraryIOUtilities.emptyDir(getDownloadCacheDir());
    }

    public static void emptyImportCacheDir() throws IOException {
        LibraryIOUtilities.emptyDir(getImportCacheDir());
    }

    public static void emptyBookCacheDir(Context context) throws IOException {
        LibraryIOUtilities.emptyDir(bookCacheDir(context));
    }

    /**
     * Returns the number of free bytes from the internal phone memory
     * 
     * @return
     */
    public static long getAvailableInternalMemory() {
        final File path = Environment.getDataDirectory();
        final StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are long, so the product cannot overflow int. For example, 4096-byte blocks
        // × 1,000,000 blocks = 4,096,000,000, which is more than Integer.MAX_VALUE.
        return availableBlocks * blockSize;
    }

    /**
     * Returns the number of free bytes from the external memory card
     * 
     * @return
     */
    public static long getAvailableExternalMemory() {
        // The method returns 0 when the card is not mounted or StatFs throws
        // IllegalArgumentException.
        long blockSize = 0, availableBlocks = 0, availableSize = 0;

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            try {
                final File path = Environment.getExternalStorageDirectory();
                final StatFs stat = new StatFs(path.getPath());
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
                availableSize = availableBlocks * blockSize;
            } catch (IllegalArgumentException e) {
            }
        }

        return availableSize;
    }

    /**
     * Library functions
     */

    /**
     * Import a book file to the library.
     * 
     * @param author
     * @param title
     * @param bookTmpFile
     * @return newFile File newFile.renameTo(newFile) succeeds.
     * @throws IOException
     */
    public static File importBookToLibrary(String author, String title, File bookTmpFile)
            throws IOException {
        final File newFile = getImportBookFile(author, title);

        Debug.log(TAG, "importBookToLibrary() " + newFile.getPath());

        // File.renameTo returns false instead of throwing, and it does not move files between
        // filesystems. The temp file has to be on the same volume as the library.
        if (!bookTmpFile.renameTo(newFile)) {
            Debug.log(TAG,
                    "importBookToLibrary() failed to rename file");
            throw new IOException();
        }
        return newFile;
    }

    /**
     * Get book file name
     *
     *
     * @param author
     * @param title
     * @return File
     */
    public static File getImportBookFile(String author, String title) {
        author = formatString(author);
        title = formatString(title);
        return new File(getBookDir(author, title), author + " - " + title
                + ".epub");
    }

    /**
     * Import a cover image to the library.
     * 
     * @param author
     * @param title
     * @param coverTmpFile
     * @return newFile File newFile.renameTo(newFile) succeeds.
     * @throws IOException
     */
    public static File importBookCoverToLibrary(String author, String title, File coverTmpFile)
            throws IOException {
        // Move cover to new file location
        final File newFile = new File(getBookDir(author, title),
                LibraryIOUtilities.COVER_PNG_FILENAME);
        if (!coverTmpFile.renameTo(newFile)) {
            throw new IOException();
        }
        return newFile;
    }

    /**
     * Import a thumbnail cover image to the library.
     * 
     * @param author
     * @param title
     * @param thumbCoverTmpFile
     * @return newFile File newFile.renameTo(newFile) succeeds.
     * @throws IOException
     */
    public static File importBookThumbnailCoverToLibrary(String author, String title,
            File thumbCoverTmpFile) throws IOException {
        // Move cover to new file location
        final File newFile = new File(getBookDir(author, title),
                LibraryIOUtilities.THUMBNAIL_PNG_FILENAME);
        if (!thumbCoverTmpFile.renameTo(newFile)) {
            throw new IOException();
        }
        return newFile;
    }

    /**
     * Both overloads lock on the class. Every import empties and reuses the one shared import
     * cache dir, so two imports running at once would wipe each other's unpacked files.
     */
    public static synchronized ImportBookResult importBook(Context context, File bookTmpFile,
            File coverTmpFile, File thumbCoverTmpFile) throws IOException {
        return importBook(context, bookTmpFile, coverTmpFile, thumbCoverTmpFile, null);
    }

    /**
     * Import a book to the library, coverTmpFile will be used as the source for
     * the book's cover. If it's not given the cover will be read from the epub.
     * 
     * @param bookTmpFile The temporary file for the book.
     * @param coverTmpFile The temporary file for the cover.
     * @param thumbCoverTmpFile The temporary file for the thumb cover.
     * @param idStr The source id of the book, may be null.
     * @return ImportBookResult The result of the import.
     * @throws IOException
     */
    public static synchronized ImportBookResult importBook(Context context, File bookTmpFile,
            File coverTmpFile, File thumbCoverTmpFile, String idStr) throws IOException {

        // Get timestamp to use for unique cache image names
        final String imgName = String.valueOf(System.currentTimeMillis());

        // Get content resolver
        ContentResolver cr = context.getContentResolver();

        // Clear import cache dir
        emptyImportCacheDir();

        // Get cache dir
        File cacheDir = getImportCacheDir();

        // Unzip everything and get the contents
        IOUtilities.unzipFile(cacheDir, bookTmpFile);

        // Get metadata
        String opfFileName = null;
        // Container parse errors are reported to callers only as IOException.
        try {
            opfFileName = EpubUtilities.epubParseContainerXml(cacheDir);
        } catch (SAXException e1) {
            e1.printStackTrace();
            throw new IOException();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
            throw new IOException();
        }
        File opfFile = new File(cacheDir, opfFileName);
        // The OPF path comes from the book's container.xml, so a ".." entry could point outside
        // the cache dir. Parsing stops here in that case.
        if (!isInsideDir(cacheDir, opfFile)) {
            Debug.log(TAG, "importBook() OPF path outside of import cache dir");
            throw new IOException();
        }

        Opf opf = EpubUtilities.epubParseOfp(opfFile);

        OpfMetadata metadata = opf.mMetadata;

        String author = null;
        String title = null;

        // Only the first creator and the first title are used. A book missing either is refused.
        if (!metadata.mCreatorList.isEmpty())
            author = metadata.mCreatorList.get(0).content;
        if (!metadata.mTitleList.isEmpty())
            title = metadata.mTitleList.get(0).content;

        if (author == null || title == null) {
            throw new IOException();
        }

        final String publisher = metadata.publisher;

        final String date;
        if (!metadata.mDateList.isEmpty()) {
            date = metadata.mDateList.get(0).content;
        } else {
            date = null;
        }

        // Check if any book matches that author and title
        if (LibraryContentProviderUtilities.isBookDownloaded(cr, title, author)) {
            // The method returns early with the duplicate flag set. The temp files stay where they
            // are, and the import cache is cleared only by the next import.
            return new ImportBookResult(title, author, null, true);
        }

        // The path is built without creating files, although getImportBookFile does create the
        // author and book directories and the .nomedia file.
        final Uri bookDataUri = Uri.fromFile(getImportBookFile(author, title));

        // Check if we already have that book data in our library
        if (LibraryContentProviderUtilities.isBookDataDownloaded(cr, bookDataUri.toString())) {
            return new ImportBookResult(title, author, null, true);
        }

        // If either temp cover is missing, both are taken from the epub and any supplied one is
        // replaced.
        if (coverTmpFile == null || thumbCoverTmpFile == null) {
            File coverImage;
            try {
                coverImage = checkDirForCoverImage(cacheDir);
                if (coverImage != null) {
                    // We found a cover image in the epub file.
                    coverTmpFile = new File(cacheDir, imgName + ".png");
                    thumbCoverTmpFile = new File(cacheDir, imgName + ".thumb.png");

                    Debug.log(TAG,
                            "Found cover image in epub file " + coverImage.toString());

                    // Write cover to disk as PNG.
                    Bitmap coverBitmap = BitmapFactory.decodeFile(coverImage.getAbsolutePath());
                    FileOutputStream fos = new FileOutputStream(coverTmpFile);
                    // decodeFile() returns null for a file it cannot decode, and compress()
                    // signals failure by returning false. The resulting IOException is caught
                    // below and leads to the default cover.
                    try {
                        if (coverBitmap == null
                                || !coverBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                            throw new IOException();
                        }
                    } finally {
                        IOUtilities.closeStream(fos);
                    }

                    coverBitmap = ImageUtilities.createThumbnailBookCover(coverBitmap);

                    // Write thumb cover to disk.
                    fos = new FileOutputStream(thumbCoverTmpFile);
                    try {
                        if (!coverBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                            throw new IOException();
                        }
                    } finally {
                        IOUtilities.closeStream(fos);
                    }
                } else {
                    Debug.log(TAG, "Didn't find cover image in epub file");
                }
            } catch (IOException e) {
                // Clearing both files here sends the code down the default-cover path.
                Debug.log(TAG, "Error getting cover from epub file");
                coverTmpFile = null;
                thumbCoverTmpFile = null;
            }
        }
        
        if (coverTmpFile == null || thumbCoverTmpFile == null) {
            // No cover, will use default one.
            if (LOCAL_LOGV) {
                Debug.log(TAG, "Using default cover");
            }
            // The default cover is handled in the reverse order of the epub path. The bundled
            // 90x120 image is written as the thumbnail, and the full cover is built from it.
            coverTmpFile = new File(cacheDir, imgName + ".png");
            thumbCoverTmpFile = new File(cacheDir, imgName + ".thumb.png");

            // Load default cover
            Bitmap coverBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.unknown_cover_90x120);

            // Write thumb cover to disk.
            FileOutputStream fos = new FileOutputStream(thumbCoverTmpFile);
            // Here the compress() result is not checked.
            try {
                coverBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                IOUtilities.closeStream(fos);
            }

            // Create the full cover from it
            coverBitmap = ImageUtilities.createBookCover(coverBitmap);

            // Write cover to disk.
            fos = new FileOutputStream(coverTmpFile);
            try {
                coverBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                IOUtilities.closeStream(fos);
            }
        }
            

        // Import book to the library
        Uri localBookDataUri = Uri.fromFile(LibraryIOUtilities.importBookToLibrary(author, title,
                bookTmpFile));

        // The book file is moved before the covers. A later exception leaves it in the library
        // directory with no provider row.
        Uri localCoverUri = Uri.fromFile(LibraryIOUtilities.importBookCoverToLibrary(author, title,
                coverTmpFile));
        if (localCoverUri == null) {
            throw new IOException();
        }
        Debug.log(TAG, "Cover moved, URI: " + localCoverUri);

        Uri localThumbCoverUri = Uri.fromFile(LibraryIOUtilities.importBookThumbnailCoverToLibrary(
                author, title, thumbCoverTmpFile));
        if (localThumbCoverUri == null) {
            throw new IOException();
        }
        Debug.log(TAG, "thumb Cover moved, URI: " + localThumbCoverUri);

        // Generate ContentValues object
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("author", author);
        values.put("_data", localBookDataUri.toString());
        // The creation time is stored in milliseconds since the epoch.
        values.put("created_date", new Date().getTime());

        if (publisher != null) {
            values.put("publisher", publisher);
        }
        if (date != null) {
            values.put("date", date);
        }

        if (localCoverUri != null) {
            values.put("_cover", localCoverUri.toString());
        }

        if (localThumbCoverUri != null) {
            values.put("_thumb_cover", localThumbCoverUri.toString());
        }

        if (idStr != null) {
            values.put("source_id", idStr);
        }

        // Insert the book's data into the content provider.
        Uri bookUri = context.getContentResolver().insert(Library.Books.CONTENT_URI, values);

        // Each OPF subject is resolved to a label URI, and that label is associated with the id of
        // the newly inserted book.
        for (OpfMetadataSubject subjectItem : metadata.mSubjectList) {
            String subject = subjectItem.content;
            final Uri labelUri = LibraryContentProviderUtilities.getLabelUri(cr, subject);
            LibraryContentProviderUtilities.getLabelAssociation(cr, ContentUris.parseId(bookUri),
                    ContentUris.parseId(labelUri));

        }


        // Clear cache
        emptyImportCacheDir();

        return new ImportBookResult(title, author, bookUri, false);
    }

    /**
     * Check the given directory for a possible cover image.
     * @param dir
     * @return The coverImage file or null if not found.
     */
    public static File checkDirForCoverImage(File dir) {
        File coverImage = null;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0, tot = children.length; i < tot; i++) {
                // The search is depth-first and stops at the first match in list() order, which is
                // unspecified.
                File tmp = new File(dir + "/" + children[i]);
                if (tmp.isDirectory()) {
                    if (LibraryIOUtilities.LOCAL_LOGV) {
                        Debug.log(TAG,
                                "checkDirForCoverImage dir " + tmp.toString());
                    }
                    File ret = LibraryIOUtilities.checkDirForCoverImage(tmp);
                    if (ret != null) {
                        coverImage = ret;
                        break;
                    }
                } else {
                    String fileNameLc = children[i].toLowerCase();
                    if (LibraryIOUtilities.LOCAL_LOGV)
                        Debug.log(TAG,
                                "checkDirForCoverImage file " + tmp.toString());
                    // The name is lowercased and needs "cover" plus an image ending with no dot
                    // required. For example, "images/Cover.JPG" and "bookcoverjpg" both match, but
                    // "cover.gif" does not.
                    if (fileNameLc.contains("cover")
                            && (fileNameLc.endsWith("png")
                                    || fileNameLc.endsWith("jpeg")
                                    || fileNameLc.endsWith("jpg"))) {
                        coverImage = new File(dir + "/" + children[i]);
                        break;
                    }
                }
            }
        }
        return coverImage;
    }
    
    /**
     * Delete a book from the library, doesn't return deleted book.
     * 
     * @param author
     * @param title
     * @throws IOException
     */
    public static void deleteBook(String author, String title) throws IOException {

        // Both calls create their directories and the .nomedia file if they are absent. The
        // exists() checks below therefore see those directories.
        final File bookDir = getBookDir(author, title);
        final File authorDir = getAuthorDir(author);

        if (bookDir.exists() && bookDir.isDirectory()) {
            // Remove book directory
            emptyDir(bookDir);
            if (!bookDir.delete()) {
                throw new IOException();
            }

            // Remove author directory if empty
            if (authorDir.exists() && authorDir.isDirectory()) {
                // The author directory is removed only when no other book remains in it.
                if (authorDir.list().length == 0) {
                    authorDir.delete();
                }
            }
        }
    }

    /**
     * Empty a directory, recursively.
     * 
     * @param dir
     * @throws IOException
     */
    private static void emptyDir(File dir) throws IOException {

        // If no directory, then nothing to empty
        if (dir.exists()) {

            // Get a list of file names in the directory
            String info[] = dir.list();

            // Iterate through file names, deleting the files
            for (String name : info) {

                // Create a file object of the file
                final File f = new File(dir, name);

                // If the file is a directory, do this recursively
                if (!f.isFile()) {
                    // Anything that is not a plain file is emptied first, because File.delete()
                    // fails on a non-empty directory.
                    emptyDir(f);
                }

                // Delete the file
                if (!f.delete()) {
                    // The first failed delete stops the walk and leaves the remaining entries in
                    // place.
                    throw new IOException();
                }
            }
        }
    }
}
