/*
 * Supplies fixed data for one packaged book and registers that book with the library content
 * provider. importPackagedBooks builds one row of column values and inserts it through the
 * ContentResolver at Library.Books.CONTENT_URI. It then reads the new row id from the returned URI
 * and hands that id to LibraryContentProviderUtilities.addToCurrentBooks, so the insert must
 * succeed before that second call. getCssStringBuilder joins the private style constants into one
 * HTML style element, while getSpineSizeList and getBookFilenames each build and return a fresh
 * collection of hard-coded values. No field changes between calls, and isExpired returns false
 * every time.
 */
package com.velsavo.android.oreilly.aad.utilities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.velsavo.android.oreilly.aad.provider.Library;
import com.velsavo.android.oreilly.aad.provider.LibraryContentProviderUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Utility functions having to do with the packaged
 * "Android Application Development" book.
 */
public class BookInfo {
    
    /**
     * The private constructor blocks instances, since every member of the class is static.
     */
    private BookInfo() {}
    
    /**
     * 
     * @return whether this version has expired
     */
    public static boolean isExpired() {
        // This local is never reassigned, so the method returns false on every call.
        boolean expired = false;
        return expired;
    }
    
    /**
     * 
     * @return an encapsulated css style to make html look better
     */
    public static StringBuilder getCssStringBuilder() {
        // Each call builds a new builder, so a caller can append to it or wrap it without changing
        // what later calls return. The rules sit between an opening and a closing style tag, so
        // the result can be placed into an HTML page as is.
        StringBuilder cssStringBuilder = new StringBuilder()
            .append("<style type='text/css'>")
            .append(h1Style)
            .append(h2Style)
            .append(h3Style)
            .append(h4Style)
            .append(h5Style)
            .append(h6Style)
            .append(ddStyle)
            .append(ulStyle)
            .append(olStyle)
            .append(mediaObjectSyle)
            .append(figureSyle)
            .append(preSyle)
            .append(emSyle)
            .append(strongSyle)
            .append(bodySyle)
            .append("</style>");
        // The result is returned as a StringBuilder rather than a String, so callers that need
        // plain text must call toString on it.
        return cssStringBuilder;
    }
    /**
     * Heading sizes step down by 0.1em, from h1 at 1.5em to h6 at 1em. These constants are
     * declared below the method that reads them. That is allowed because static fields are set
     * when the class loads, which is before any call.
     */
    private static final String h1Style = "h1 {font-size: 1.5em;}";
    private static final String h2Style = "h2 {font-size: 1.4em;}";
    private static final String h3Style = "h3 {font-size: 1.3em;}";
    private static final String h4Style = "h4 {font-size: 1.2em;}";
    private static final String h5Style = "h5 {font-size: 1.1em;}";
    private static final String h6Style = "h6 {font-size: 1em;}";
    /**
     * -webkit-margin-start is a WebKit-prefixed property, so only WebKit-based renderers such as
     * Android's WebView apply it. Other renderers ignore the rule.
     */
    private static final String ddStyle = "dd  {-webkit-margin-start: 0.5em;}";
    /**
     * Lists drop both the WebKit start indent and their outer margin, so list items line up with
     * the surrounding text.
     */
    private static final String ulStyle = "ul  {-webkit-margin-start: 0em;margin: 0px;}";
    private static final String olStyle = "ol  {-webkit-margin-start: 0em;margin: 0px;}";
    private static final String mediaObjectSyle = ".mediaobject {padding: 0em;}";
    private static final String figureSyle = ".figure {border: none;padding: 0em;}";
    /**
     * The two literals are joined at compile time into one rule. pre-wrap lets long preformatted
     * lines wrap instead of running past the screen edge, and the 0.5em size keeps more of each
     * line visible.
     */
    private static final String preSyle = "pre {font-size: 0.5em;margin-left: 0em;white-space: pre-wrap;" +
            "line-height: 1.25em;}";
    private static final String emSyle = "em {font-family: serif;}";
    private static final String strongSyle = "strong {font-family: serif;}";
    /**
     * em, strong and body all set a serif family, so emphasised text keeps the same face as the
     * body text.
     */
    private static final String bodySyle = "body {font-family: serif;}";
    
    /**
     * Inserts one book row and marks it as a current book. Each call inserts another row; nothing
     * here checks for an existing copy first.
     */
    public static void importPackagedBooks(ContentResolver contentResolver) {
        final String uri_cover = "file:///android_asset/OEBPS/tagoreillycom20090505oreillyimages295645.jpg";
        final String uri_thumb_cover = "file:///android_asset/aad_thumbnail.jpg";
        ContentValues values = new ContentValues();
        values.put("title", "Android Application Development");
        values.put("author", "Rick Rogers");
        // This stores the four-letter text "null", not a database NULL value.
        values.put("_data", "null");
        // Date.getTime gives milliseconds since the epoch at the moment of the call, so each
        // import records its own creation time.
        long now = (new Date()).getTime();
        values.put("created_date", now);
        values.put("date", "2009");
        // Uri.parse followed by toString stores the cover location in the provider as URI text.
        values.put("_cover", Uri.parse(uri_cover).toString());
        values.put("_thumb_cover", Uri.parse(uri_thumb_cover).toString());

        // The keys put into values must match the column names the provider accepts for this
        // table.
        Uri bookUri = contentResolver.insert(Library.Books.CONTENT_URI, values);
        // parseId reads the last path segment of the URI returned by insert as the new row's id.
        // This assumes the provider returns a URI that ends in that id.
        long bookId = ContentUris.parseId(bookUri);
        // This call depends on the id from the insert above, so it cannot run before the row
        // exists.
        LibraryContentProviderUtilities.addToCurrentBooks(contentResolver,
                bookId);
    }
    
    /**
     * Returns a new list on each call. Copying Arrays.asList into an ArrayList makes the result
     * growable and independent of any earlier result, so a caller can change it freely.
     */
    public static ArrayList<Integer> getSpineSizeList() {
        ArrayList<Integer> spineSizeArrayList = new ArrayList<Integer>(
            Arrays.asList(
                451,
                19500,
                3410,
                2540,
                5440,
                1830,
                1820,
                1210,
                1840,
                3540,
                1070,
                5570,
                3870,
                4260,
                5350,
                6330,
                3910,
                8160,
                22000,
                19700,
                1770,
                6880,
                2240,
                10800,
                28500,
                1170,
                12900,
                35700,
                1270,
                4050,
                66300,
                2320,
                9790,
                6040,
                7240,
                7080,
                1480,
                2270,
                2330,
                1370,
                18300,
                2420,
                1010,
                5060,
                938,
                54000,
                80900,
                6920,
                1210,
                3010,
                4100,
                24800,
                21000,
                14800,
                12500,
                64100,
                5560,
                31200,
                37800,
                24800,
                85400,
                39600,
                24200,
                34200,
                9630,
                11300,
                3070,
                2740,
                15900,
                37800,
                2470,
                2580,
                4360,
                2090,
                2290,
                2640,
                103000,
                2070
                ));
        // The values come back in the order they are written above.
        return spineSizeArrayList;
        }
    /**
     * Returns a new array on each call, so callers may reorder or overwrite it without affecting
     * later calls. The paths are relative to the book package root, starting with mimetype and
     * META-INF/container.xml as the EPUB layout defines.
     */
    public static String[] getBookFilenames() {
        // The trailing comma after the last entry is legal in a Java array initializer and adds no
        // element.
        String[] bookItems = {
            "mimetype",
            "META-INF/container.xml",
            "OEBPS/apa.html",
            "OEBPS/apas02.html",
            "OEBPS/apas03.html",
            "OEBPS/apas04.html",
            "OEBPS/apas05.html",
            "OEBPS/bk01-toc.html",
            "OEBPS/ch01.html",
            "OEBPS/ch01s02.html",
            "OEBPS/ch01s03.html",
            "OEBPS/ch01s04.html",
            "OEBPS/ch01s05.html",
            "OEBPS/ch01s06.html",
            "OEBPS/ch01s07.html",
            "OEBPS/ch02.html",
            "OEBPS/ch02s02.html",
            "OEBPS/ch03.html",
            "OEBPS/ch03s02.html",
            "OEBPS/ch03s03.html",
            "OEBPS/ch03s04.html",
            "OEBPS/ch03s05.html",
            "OEBPS/ch03s06.html",
            "OEBPS/ch04.html",
            "OEBPS/ch04s02.html",
            "OEBPS/ch04s03.html",
            "OEBPS/ch05.html",
            "OEBPS/ch05s02.html",
            "OEBPS/ch05s03.html",
            "OEBPS/ch06.html",
            "OEBPS/ch06s02.html",
            "OEBPS/ch06s03.html",
            "OEBPS/ch07.html",
            "OEBPS/ch07s02.html",
            "OEBPS/ch07s03.html",
            "OEBPS/ch07s04.html",
            "OEBPS/ch07s05.html",
            "OEBPS/ch07s06.html",
            "OEBPS/ch07s07.html",
            "OEBPS/ch07s08.html",
            "OEBPS/ch07s09.html",
            "OEBPS/ch08.html",
            "OEBPS/ch08s02.html",
            "OEBPS/ch09.html",
            "OEBPS/ch09s02.html",
            "OEBPS/ch09s03.html",
            "OEBPS/ch09s04.html",
            "OEBPS/ch09s05.html",
            "OEBPS/ch09s06.html",
            "OEBPS/ch10.html",
            "OEBPS/ch10s02.html",
            "OEBPS/ch10s03.html",
            "OEBPS/ch10s04.html",
            "OEBPS/ch11.html",
            "OEBPS/ch11s02.html",
            "OEBPS/ch11s03.html",
            "OEBPS/ch12.html",
            "OEBPS/ch12s02.html",
            "OEBPS/ch13.html",
            "OEBPS/ch13s02.html",
            "OEBPS/ch14.html",
            "OEBPS/ch14s02.html",
            "OEBPS/ch14s03.html",
            "OEBPS/ch14s04.html",
            "OEBPS/ch15.html",
            "OEBPS/ch15s02.html",
            "OEBPS/ch15s03.html",
            "OEBPS/co01.html",
            "OEBPS/content.opf",
            "OEBPS/core.css",
            "OEBPS/cover.html",
            "OEBPS/index.html",
            "OEBPS/ix01.html",
            "OEBPS/oreilly_large.gif",
            "OEBPS/pr01.html",
            "OEBPS/pr01s02.html",
            "OEBPS/pr01s03.html",
            "OEBPS/pr01s04.html",
            "OEBPS/pr01s05.html",
            "OEBPS/pr01s06.html",
            "OEBPS/pr01s07.html",
            "OEBPS/pt01.html",
            "OEBPS/pt02.html",
            "OEBPS/tagoreillycom20090505oreillyimages295645.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295646.gif",
            "OEBPS/tagoreillycom20090505oreillyimages295647.gif",
            "OEBPS/tagoreillycom20090505oreillyimages295648.gif",
            "OEBPS/tagoreillycom20090505oreillyimages295650.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295652.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295654.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295656.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295658.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295660.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295662.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295664.png",
            "OEBPS/tagoreillycom20090505oreillyimages295666.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295668.png",
            "OEBPS/tagoreillycom20090505oreillyimages295670.png",
            "OEBPS/tagoreillycom20090505oreillyimages295672.png",
            "OEBPS/tagoreillycom20090505oreillyimages295674.png",
            "OEBPS/tagoreillycom20090505oreillyimages295676.png",
            "OEBPS/tagoreillycom20090505oreillyimages295678.png",
            "OEBPS/tagoreillycom20090505oreillyimages295680.png",
            "OEBPS/tagoreillycom20090505oreillyimages295682.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295684.png",
            "OEBPS/tagoreillycom20090505oreillyimages295686.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295688.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295690.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295692.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295694.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295696.png",
            "OEBPS/tagoreillycom20090505oreillyimages295698.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295700.png",
            "OEBPS/tagoreillycom20090505oreillyimages295702.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295704.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295706.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295708.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295710.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295712.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295714.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295716.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295718.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295720.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295722.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295724.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295726.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295728.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295730.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295732.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295734.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295736.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295738.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295740.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295742.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295744.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295746.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295748.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295750.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295752.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295754.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295756.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295758.png",
            "OEBPS/tagoreillycom20090505oreillyimages295760.png",
            "OEBPS/tagoreillycom20090505oreillyimages295762.png",
            "OEBPS/tagoreillycom20090505oreillyimages295764.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295766.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295768.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295770.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295772.png",
            "OEBPS/tagoreillycom20090505oreillyimages295774.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295776.png.jpg",
            "OEBPS/tagoreillycom20090505oreillyimages295778.png",
            "OEBPS/tagoreillycom20090505oreillyimages295780.png.jpg",
            "OEBPS/toc.ncx",
            "OEBPS/callouts/1.png",
            "OEBPS/callouts/10.png",
            "OEBPS/callouts/11.png",
            "OEBPS/callouts/12.png",
            "OEBPS/callouts/13.png",
            "OEBPS/callouts/14.png",
            "OEBPS/callouts/15.png",
            "OEBPS/callouts/2.png",
            "OEBPS/callouts/3.png",
            "OEBPS/callouts/4.png",
            "OEBPS/callouts/5.png",
            "OEBPS/callouts/6.png",
            "OEBPS/callouts/7.png",
            "OEBPS/callouts/8.png",
            "OEBPS/callouts/9.png",
        };
        // Callers receive the entries in the order written, with the package metadata files first,
        // then the OEBPS content, then the images.
        return bookItems;
    }

}
