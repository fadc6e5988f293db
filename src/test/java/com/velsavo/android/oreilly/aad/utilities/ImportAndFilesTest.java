/*
 * Robolectric tests for importing .epub books into the library, for the library's folders and
 * caches, and for the IOUtilities file, zip, download and bitmap helpers. setUp runs before each
 * test and stores the application context and its content resolver, which the import tests use to
 * read back what the provider recorded. The epub helper writes small archives straight into the
 * library's import folder, and png and entry supply the image bytes and zip entries. Scratch
 * files, zips and unzip targets go into the TemporaryFolder rule instead, so they are removed
 * after each test.
 */
package com.velsavo.android.oreilly.aad.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.velsavo.android.oreilly.aad.provider.Library;
import com.velsavo.android.oreilly.aad.provider.LibraryContentProviderUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Importing an .epub, the library folders and caches, and IOUtilities.
 */
@RunWith(RobolectricTestRunner.class)
public class ImportAndFilesTest {

    /**
     * Gives each test a fresh directory that is deleted afterwards; the epub files are written
     * elsewhere, into the library's import folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private ContentResolver cr;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        cr = context.getContentResolver();
    }

    /**
     * Creates a blank ARGB_8888 bitmap of the given size and returns it as PNG bytes, so a test
     * can check that decoding gives back the same width and height.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Writes one complete entry; closing it lets the next putNextEntry start a new entry. Names
     * are used as given, which lets the unzip test add a "../" entry.
     */
    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** An .epub in the library's import folder, with a subject and, if asked, a cover image. */
    private File epub(String title, boolean withCover) throws IOException {
        // The file name comes from the title alone, so a second call with the same title
        // overwrites the same file, as the repeat import below does.
        File file = new File(LibraryIOUtilities.getImportDir(), title + ".epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // A minimal archive: the mimetype entry, a container that points to OPS/book.opf, and
            // an OPF with title, creator, subject, publisher and date, plus a one-item manifest
            // and spine.
            entry(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.UTF_8));
            entry(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"OPS/book.opf\"/></rootfiles></container>")
                    .getBytes(StandardCharsets.UTF_8));
            entry(zip, "OPS/book.opf", ("<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title
                    + "</dc:title><dc:creator>Jane Doe</dc:creator><dc:subject>Poetry</dc:subject>"
                    + "<dc:publisher>Press</dc:publisher><dc:date>2020</dc:date></metadata>"
                    + "<manifest><item id=\"c\" href=\"c.html\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c\"/></spine></package>").getBytes(StandardCharsets.UTF_8));
            // A 60x80 cover under OPS/images; without it the import is expected to fall back to
            // the default cover.
            if (withCover) {
                entry(zip, "OPS/images/cover.png", png(60, 80));
            }
        }
        return file;
    }

    /**
     * Uses only the path of a file Uri; BitmapFactory returns null when the file can't be decoded,
     * so a later getWidth call would throw.
     */
    private static Bitmap decode(Uri fileUri) {
        return BitmapFactory.decodeFile(fileUri.getPath());
    }

    @Test
    public void importBookIntoTheLibrary() throws Exception {
        // Five-argument import with a source id, which is later checked through
        // isSourceIdDownloaded.
        ImportBookResult result = LibraryIOUtilities.importBook(context, epub("Verses", true), null, null, "src-1");
        assertEquals("Verses", result.title);
        assertEquals("Jane Doe", result.author);
        assertFalse(result.alreadyInLibrary);
        long id = ContentUris.parseId(result.bookUri);

        // The provider's book Uri must equal the file Uri of the location built from author and
        // title.
        File bookFile = LibraryIOUtilities.getImportBookFile("Jane Doe", "Verses");
        assertEquals(Uri.fromFile(bookFile), LibraryContentProviderUtilities.getBookUri(cr, id));
        assertTrue(bookFile.isFile());
        Bitmap cover = decode(LibraryContentProviderUtilities.getBookCoverUri(cr, id));
        assertEquals(60, cover.getWidth());
        Bitmap thumb = decode(LibraryContentProviderUtilities.getBookThumbnailCoverUri(cr, id));
        // The thumbnail is expected at 90x120, that is 1.5 times the 60x80 cover in both
        // directions, so the 3:4 ratio is kept.
        assertEquals(90, thumb.getWidth());
        assertEquals(120, thumb.getHeight());
        // Expects the cover to be stored in the same folder as the book file.
        assertEquals(bookFile.getParentFile(), new File(LibraryContentProviderUtilities.getBookCoverUri(cr, id).getPath()).getParentFile());
        assertEquals("2020", LibraryContentProviderUtilities.getBookDate(cr, id));
        assertTrue(LibraryContentProviderUtilities.isSourceIdDownloaded(cr, "src-1"));

        // The OPF subject is expected to become a label linked to the new book.
        long label = ContentUris.parseId(LibraryContentProviderUtilities.getLabelUri(cr, "Poetry"));
        assertTrue(LibraryContentProviderUtilities.labelAssociationExists(cr, label, id));
        // The import cache is left empty.
        assertEquals(0, LibraryIOUtilities.getImportCacheDir().list().length);

        // Same title again through the four-argument overload: reported as already in the library,
        // with no Uri and still only one Books row.
        ImportBookResult again = LibraryIOUtilities.importBook(context, epub("Verses", true), null, null);
        assertTrue(again.alreadyInLibrary);
        assertNull(again.bookUri);
        try (Cursor c = cr.query(Library.Books.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void bookWithoutCoverTakesTheDefaultCover() throws Exception {
        ImportBookResult result = LibraryIOUtilities.importBook(context, epub("Bare", false), null, null);
        long id = ContentUris.parseId(result.bookUri);
        // Even without a cover the thumbnail is 90 wide, and the default cover is 300x400, again a
        // 3:4 ratio.
        Bitmap thumb = decode(LibraryContentProviderUtilities.getBookThumbnailCoverUri(cr, id));
        assertEquals(90, thumb.getWidth());
        Bitmap cover = decode(LibraryContentProviderUtilities.getBookCoverUri(cr, id));
        assertEquals(300, cover.getWidth());
        assertEquals(400, cover.getHeight());
    }

    @Test
    public void libraryFoldersAndCaches() throws Exception {
        File importDir = LibraryIOUtilities.getImportDir();
        assertTrue(importDir.isDirectory());
        assertTrue(LibraryIOUtilities.isDownloadCacheDirAvailable());
        File download = LibraryIOUtilities.getDownloadCacheDir();
        // A nested folder holding a file; the zero count after emptying means the "sub" folder
        // itself is removed, not only the files in it.
        new File(download, "sub").mkdir();
        assertTrue(new File(download, "sub/f").createNewFile());
        LibraryIOUtilities.emptyDownloadCacheDir();
        assertEquals(0, download.list().length);

        // The book cache is expected to start empty and to report non-empty once a single file is
        // in it.
        assertTrue(LibraryIOUtilities.isBookCacheDirEmpty(context));
        File bookCache = LibraryIOUtilities.getBookCacheDir(context);
        assertTrue(new File(bookCache, "x.png").createNewFile());
        assertFalse(LibraryIOUtilities.isBookCacheDirEmpty(context));
        LibraryIOUtilities.emptyBookCacheDir(context);
        assertTrue(LibraryIOUtilities.isBookCacheDirEmpty(context));

        // Only checks that the free-space values are not negative.
        assertTrue(LibraryIOUtilities.getAvailableInternalMemory() >= 0);
        assertTrue(LibraryIOUtilities.getAvailableExternalMemory() >= 0);

        File dir = tmp.newFolder("book");
        new File(dir, "images").mkdir();
        assertTrue(new File(dir, "cover.gif").createNewFile());
        // A top-level cover.gif is not accepted, while images/Cover.JPG is found, so the search
        // looks into subfolders and is expected to match name and extension regardless of case.
        assertNull(LibraryIOUtilities.checkDirForCoverImage(dir));
        assertTrue(new File(dir, "images/Cover.JPG").createNewFile());
        assertEquals(new File(dir, "images/Cover.JPG"), LibraryIOUtilities.checkDirForCoverImage(dir));

        File bookFile = LibraryIOUtilities.getImportBookFile("Ann", "Book: One?");
        // The colon and question mark are dropped from the title, and author and title are joined
        // with " - ".
        assertEquals("Ann - Book One.epub", bookFile.getName());
        assertTrue(bookFile.createNewFile());
        LibraryIOUtilities.deleteBook("Ann", "Book: One?");
        // Deleting the book is expected to remove its whole folder, not just the .epub.
        assertFalse(bookFile.getParentFile().exists());
    }

    @Test
    public void readAndWriteFiles() throws Exception {
        File file = tmp.newFile("a.txt");
        IOUtilities.writeToFile(file, "hello");
        assertEquals("hello", IOUtilities.readFromFile(file).toString());
        assertEquals("hello", IOUtilities.getStringBuilderFromFile(file).toString());
        // A two-byte character across the 8 KiB read boundary.
        String split = "a".repeat(8191) + "\u00e9";
        // 8191 one-byte characters and then é, which takes two bytes in UTF-8, so the bytes at
        // index 8191 and 8192 fall on both sides of the 8192-byte boundary.
        IOUtilities.writeToFile(file, split);
        assertEquals(split, IOUtilities.readFromFile(file).toString());
        assertEquals(split, IOUtilities.getStringBuilderFromFile(file).toString());
        // For a missing file the StringBuilder reader returns null, while readFromFile throws
        // FileNotFoundException.
        assertNull(IOUtilities.getStringBuilderFromFile(new File(tmp.getRoot(), "missing")));
        try {
            IOUtilities.readFromFile(new File(tmp.getRoot(), "missing"));
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            // Writing to a missing file also throws, so writeToFile is not expected to create the
            // file.
            IOUtilities.writeToFile(new File(tmp.getRoot(), "missing"), "x");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try {
            // Passing a directory to either method is expected to throw IllegalArgumentException.
            IOUtilities.readFromFile(tmp.getRoot());
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            IOUtilities.writeToFile(tmp.getRoot(), "x");
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The AssetManager overload reads a path inside the app's assets.
        assertTrue(IOUtilities.getStringBuilderFromFile(context.getAssets(), "OEBPS/ch02.html")
                .toString().contains("Activities are the screens"));
    }

    @Test
    public void unzipRefusesEntriesOutsideTheTarget() throws Exception {
        File zipFile = tmp.newFile("a.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // One ordinary entry and one whose name climbs out of the target folder.
            entry(zip, "dir/inside.txt", "in".getBytes(StandardCharsets.UTF_8));
            entry(zip, "../outside.txt", "out".getBytes(StandardCharsets.UTF_8));
        }
        File out = tmp.newFolder("out");
        // Extracts only the named entry and keeps its directory path under the target.
        IOUtilities.unzipElement(out, zipFile, "dir/inside.txt");
        assertEquals("in", IOUtilities.readFromFile(new File(out, "dir/inside.txt")).toString());
        try {
            // Asking for the escaping entry is expected to throw IOException.
            IOUtilities.unzipElement(out, zipFile, "../outside.txt");
            fail();
        } catch (IOException expected) {
        }
        try {
            // Unpacking the whole archive also throws, because it contains the escaping entry.
            IOUtilities.unzipFile(out, zipFile);
            fail();
        } catch (IOException expected) {
        }
        File fromStream = tmp.newFolder("stream");
        // The stream variant is expected to finish without throwing, write the ordinary entry, and
        // not write the escaping one into tmp's root, which is where "../outside.txt" would land
        // from the stream folder.
        IOUtilities.unzipAssetFile(fromStream, new ByteArrayInputStream(Files.readAllBytes(zipFile.toPath())));
        assertTrue(new File(fromStream, "dir/inside.txt").isFile());
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
    }

    @Test
    public void unzipFileUnpacksEveryEntry() throws Exception {
        File zipFile = tmp.newFile("b.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // A nested entry and a top-level one, to check that parent folders are created.
            entry(zip, "a/b.txt", "b".getBytes(StandardCharsets.UTF_8));
            entry(zip, "c.txt", "c".getBytes(StandardCharsets.UTF_8));
        }
        File out = tmp.newFolder("all");
        IOUtilities.unzipFile(out, zipFile);
        assertEquals("b", IOUtilities.readFromFile(new File(out, "a/b.txt")).toString());
        assertEquals("c", IOUtilities.readFromFile(new File(out, "c.txt")).toString());
    }

    @Test
    public void downloadsFromALoopbackServer() throws Exception {
        final byte[] image = png(7, 5);
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.png", exchange -> {
            // Sends a fixed Content-Length equal to the payload size; closing the body ends the
            // exchange.
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(image);
            }
        });
        server.start();
        try {
            // The real port is read back from the server because it was chosen at bind time.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img.png";
            File target = tmp.newFile("dl.png");
            IOUtilities.downloadFile(url, target);
            // The downloaded file must be exactly the size of the served PNG, and both bitmap
            // getters must decode it as 7x5.
            assertEquals(image.length, target.length());
            Bitmap bitmap = IOUtilities.getBitmapFromNetworkUrl(url);
            assertEquals(7, bitmap.getWidth());
            assertEquals(5, IOUtilities.getBitmapFromUrl(url).getHeight());
        } finally {
            // Stops at once, even when an assertion fails, so the port is released.
            server.stop(0);
        }
    }

    @Test
    public void bitmapsFromDataAndLocalUris() throws Exception {
        // A data URL carrying a 4x3 PNG; DEFAULT encoding ends with a newline, so the decoder must
        // cope with it.
        String data = "data:image/png;base64," + android.util.Base64.encodeToString(png(4, 3), android.util.Base64.DEFAULT);
        Bitmap fromData = IOUtilities.getBitmapFromUrl(data);
        assertEquals(4, fromData.getWidth());
        assertEquals(3, fromData.getHeight());
        // A payload that isn't a valid image is expected to give null rather than throw.
        assertNull(IOUtilities.getBitmapFromDataUrl("data:image/jpeg;base64,AAAA"));

        // The android_asset prefix points into the app's assets; the expected width is 200.
        Bitmap asset = IOUtilities.getBitmapFromLocalUri(context,
                "file:///android_asset/OEBPS/tagoreillycom20090505oreillyimages295664.png");
        assertEquals(200, asset.getWidth());
        File file = tmp.newFile("local.png");
        Files.write(file.toPath(), png(9, 2));
        // A file Uri string is expected to be decoded from disk.
        Bitmap local = IOUtilities.getBitmapFromLocalUri(context, Uri.fromFile(file).toString());
        assertNotNull(local);
        assertEquals(9, local.getWidth());
        try {
            // An ftp Uri is expected to be rejected with an IOException.
            IOUtilities.getBitmapFromLocalUri(context, "ftp://example.invalid/x.png");
            fail();
        } catch (IOException expected) {
        }
    }
}
