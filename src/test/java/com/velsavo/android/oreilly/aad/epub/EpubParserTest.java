/*
 * Checks the EpubUtilities parsers for an EPUB's container.xml, OPF package and NCX table of
 * contents. Each file is read once from the app's assets, where the packaged sample book lives,
 * and once from small files written into a JUnit temporary folder. From the parsed models, the
 * tests check the lists the utilities flatten out (spine hrefs, TOC labels, targets and depths)
 * and the list-of-map views. The helpers write() and point() build those inline fixtures.
 */
package com.velsavo.android.oreilly.aad.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.res.AssetManager;

import com.velsavo.android.oreilly.aad.epub.model.Ncx;
import com.velsavo.android.oreilly.aad.epub.model.Opf;
import com.velsavo.android.oreilly.aad.epub.model.OpfMetadata;
import com.velsavo.android.oreilly.aad.epub.parser.EpubUtilities;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Parsing container.xml, OPF and NCX, from a folder and from the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubParserTest {

    /**
     * A fresh folder for each test, removed after it, so fixtures never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The tests read META-INF/container.xml, OEBPS/content.opf and OEBPS/toc.ncx from these
     * assets.
     */
    private AssetManager assets() {
        return RuntimeEnvironment.getApplication().getAssets();
    }

    /**
     * Resolves path against the temporary root and creates missing parent folders first, so a
     * nested path such as META-INF/container.xml works. Text is written as UTF-8, and the file is
     * returned for the folder-based parsers.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(tmp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void containerGivesTheOpfPath() throws Exception {
        // The asset form takes an asset path, while the folder form takes the book's root and
        // finds META-INF/container.xml under it.
        assertEquals("OEBPS/content.opf", EpubUtilities.epubParseContainerXml(assets(), "META-INF/container.xml"));
        write("META-INF/container.xml", "<?xml version=\"1.0\"?>"
                + "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                + "<rootfile full-path=\"book/main.opf\"/><rootfile full-path=\"book/other.opf\"/>"
                + "</rootfiles></container>");
        // With two rootfile entries, the full-path of the first one is returned.
        assertEquals("book/main.opf", EpubUtilities.epubParseContainerXml(tmp.getRoot()));
    }

    @Test
    public void opfFromAssets() {
        // epubParseOfp is the method's name as it stands.
        Opf opf = EpubUtilities.epubParseOfp(assets(), "OEBPS/content.opf");
        OpfMetadata metadata = opf.mMetadata;
        // Each Dublin Core element becomes a list of entries; the first creator also carries its
        // opf:role and opf:file-as values.
        assertEquals("Android Application Development", metadata.mTitleList.get(0).content);
        assertEquals("Rick Rogers", metadata.mCreatorList.get(0).content);
        assertEquals("aut", metadata.mCreatorList.get(0).role);
        assertEquals("Rogers, Rick", metadata.mCreatorList.get(0).fileAs);
        assertEquals("publication", metadata.mDateList.get(0).event);
        assertEquals("2009", metadata.mDateList.get(0).content);
        assertEquals("Android", metadata.mSubjectList.get(0).content);
        assertEquals("Velsavo", metadata.publisher);
        assertEquals("ncx", opf.mSpine.ncx);
        // The itemref objects carry a linear flag, which is false for the first entry in the
        // sample.
        assertFalse(opf.mSpine.mSpineItemRefList.get(0).linear);
        // The manifest holds 8 items, while the spine href list gives only the 5 spine documents,
        // in spine order.
        assertEquals(8, opf.mManifest.mManifestItemList.size());
        assertEquals("cover", opf.mGuide.mGuideReferenceList.get(0).type);
        assertEquals(List.of("cover.html", "pr01.html", "ch01.html", "ch01s02.html", "ch02.html"),
                EpubUtilities.buildOpfSpineHrefList(opf));
    }

    @Test
    public void opfFromAFolderWithItsMaps() throws Exception {
        // The manifest lists b before a, and the spine refers to a, then an id with no manifest
        // item, then b.
        File file = write("x.opf", "<?xml version=\"1.0\"?>"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" xmlns:opf=\"http://www.idpf.org/2007/opf\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:contributor opf:role=\"edt\" opf:file-as=\"Roe, Ann\">Ann Roe</dc:contributor>"
                + "</metadata><manifest>"
                + "<item id=\"b\" href=\"b.html\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"a\" href=\"a.html\" media-type=\"application/xhtml+xml\"/>"
                + "</manifest><spine><itemref idref=\"a\"/><itemref idref=\"missing\"/><itemref idref=\"b\"/></spine>"
                + "</package>");
        Opf opf = EpubUtilities.epubParseOfp(file);
        // Contributors keep their opf:role and opf:file-as attributes in the same way as creators.
        assertEquals("edt", opf.mMetadata.mContributorList.get(0).role);
        assertEquals("Roe, Ann", opf.mMetadata.mContributorList.get(0).fileAs);
        // Spine order, with the unmatched spine item left out of the list but not of the map.
        assertEquals(List.of("a.html", "b.html"), EpubUtilities.buildOpfSpineHrefList(opf));
        // The spine map keeps all three itemrefs; the one with no manifest match has a null href.
        List<Map<String, Object>> spine = EpubUtilities.getOpfSpineHashMap(opf);
        assertEquals(3, spine.size());
        assertEquals("a", spine.get(0).get("idref"));
        assertEquals("a.html", spine.get(0).get("href"));
        assertEquals(null, spine.get(1).get("href"));
        // The manifest map keeps document order, with b first, and stores the media type under the
        // key "mediaType".
        List<Map<String, Object>> manifest = EpubUtilities.getManifestHashMap(opf);
        assertEquals("b", manifest.get(0).get("id"));
        assertEquals("application/xhtml+xml", manifest.get(0).get("mediaType"));
    }

    @Test
    public void ncxFromAssetsWithNestedLists() {
        // uid and depth come back as strings, so depth is "2", not a number.
        Ncx ncx = EpubUtilities.epubParseNcx(assets(), "OEBPS/toc.ncx");
        assertEquals("urn:velsavo:aad-sample", ncx.mHead.uid);
        assertEquals("2", ncx.mHead.depth);
        assertEquals("Android Application Development", ncx.mDocTitle.text);
        assertEquals("Rick Rogers", ncx.mDocAuthor.text);
        // Labels are flattened depth-first: the nested "Installing the Tools" comes straight after
        // its parent, and its target keeps the "#install" fragment.
        assertEquals(List.of("Preface", "1. Getting Started", "Installing the Tools", "2. Activities"),
                EpubUtilities.buildNcxTocLabelList(ncx));
        assertEquals(List.of("pr01.html", "ch01.html", "ch01s02.html#install", "ch02.html"),
                EpubUtilities.buildNcxTocContentList(ncx));
        // Depth is 0 for top-level points and 1 for their children, one value per flattened label.
        assertEquals(List.of(0, 0, 1, 0), EpubUtilities.buildNcxTocDepthList(ncx));
        // The map has one entry per top-level point (3 here); a point's children sit under its
        // "navMap" key as a nested list, and playOrder stays a string.
        List<Map<String, Object>> map = EpubUtilities.getNcxHashMap(ncx);
        assertEquals(3, map.size());
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> nested = (List<Map<String, Object>>) map.get(1).get("navMap");
        assertEquals("Installing the Tools", nested.get(0).get("navLabel"));
        assertEquals("3", nested.get(0).get("playOrder"));
    }

    @Test
    public void ncxFromAFolderSortsTopLevelByPlayOrder() throws Exception {
        // Top-level points are written as c (10), a (2) and b (9), and a has a child a1 (9).
        File file = write("toc.ncx", "<?xml version=\"1.0\"?>"
                + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>"
                + point("c", "10", "") + point("a", "2", point("a1", "9", "")) + point("b", "9", "")
                + "</navMap></ncx>");
        Ncx ncx = EpubUtilities.epubParseNcx(file);
        // Sorting the top level by playOrder as numbers gives a (2), b (9), c (10); as strings,
        // "10" would come first. The child a1 stays under its parent even though its playOrder
        // equals b's.
        assertEquals(List.of("a", "a1", "b", "c"), EpubUtilities.buildNcxTocLabelList(ncx));
        assertEquals(List.of(0, 1, 0, 0), EpubUtilities.buildNcxTocDepthList(ncx));
    }

    /**
     * The point's id, label text and content src (label + ".html") are all built from label;
     * children is raw navPoint XML pasted inside, empty for a leaf.
     */
    private static String point(String label, String playOrder, String children) {
        return "<navPoint id=\"" + label + "\" playOrder=\"" + playOrder + "\"><navLabel><text>" + label
                + "</text></navLabel><content src=\"" + label + ".html\"/>" + children + "</navPoint>";
    }
}
