package com.velsavo.android.oreilly.aad.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velsavo.android.oreilly.aad.R;
import com.velsavo.android.oreilly.aad.epub.model.Ncx;
import com.velsavo.android.oreilly.aad.epub.model.Opf;
import com.velsavo.android.oreilly.aad.epub.parser.EpubUtilities;
import com.velsavo.android.oreilly.aad.provider.BookViewSearchSuggestionsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Find in the packaged book, and clearing the recent searches.
 */
@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    /** The extras the reader sends, read from the packaged book. */
    static Intent findIntent(Context context, String searchString) {
        Opf opf = EpubUtilities.epubParseOfp(context.getAssets(), "OEBPS/content.opf");
        Ncx ncx = EpubUtilities.epubParseNcx(context.getAssets(), "OEBPS/toc.ncx");
        return new Intent(context, FindActivity.class)
                .putExtra("searchString", searchString)
                .putStringArrayListExtra("spineHrefList", EpubUtilities.buildOpfSpineHrefList(opf))
                .putStringArrayListExtra("tocContentList", EpubUtilities.buildNcxTocContentList(ncx))
                .putStringArrayListExtra("tocLabelList", EpubUtilities.buildNcxTocLabelList(ncx))
                .putExtra("opfDir", "OEBPS");
    }

    private FindActivity find(String searchString) {
        FindActivity activity = Robolectric.buildActivity(FindActivity.class,
                findIntent(context, searchString)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String childText(ExpandableListAdapter adapter, int group, int child) {
        View row = adapter.getChildView(group, child, false, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        return ((TextView) row.findViewById(R.id.child_row)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void listsMatchesByChapterUnderTheirTocTitles() {
        FindActivity activity = find("android");
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.find_activity_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        Map<String, String> preface = (Map<String, String>) adapter.getGroup(0);
        assertEquals("Preface", preface.get("title"));
        assertEquals("1 matches", preface.get("matches"));
        assertEquals("1. Getting Started", ((Map<String, String>) adapter.getGroup(1)).get("title"));

        View row = adapter.getChildView(0, 0, false, null, new FrameLayout(context));
        CharSequence text = ((TextView) row.findViewById(R.id.child_row)).getText();
        assertEquals("...the reader. It walks through a small Android application, from the first project...",
                text.toString());
        Spanned spanned = (Spanned) text;
        StyleSpan bold = spanned.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals("Android", text.subSequence(spanned.getSpanStart(bold), spanned.getSpanEnd(bold)).toString());
        assertEquals("Find \"android\"", activity.getTitle().toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void matchAtTheStartCountsAndContextEndsWithItsWord() {
        ExpandableListAdapter adapter = ((ExpandableListView) find("activit")
                .findViewById(R.id.find_activity_list)).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        Map<String, String> chapter2 = (Map<String, String>) adapter.getGroup(1);
        assertEquals("2. Activities", chapter2.get("title"));
        assertEquals("2 matches", chapter2.get("matches"));
        assertEquals("Activities are the screens of an application....", childText(adapter, 1, 0));
    }

    @Test
    public void resultsReachTheListOnTheMainThread() throws Exception {
        List<Runnable> work = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(work::add);
        FindActivity activity = Robolectric.buildActivity(FindActivity.class,
                findIntent(context, "android")).setup().get();
        ExpandableListAdapter adapter = ((ExpandableListView) activity
                .findViewById(R.id.find_activity_list)).getExpandableListAdapter();
        Thread worker = new Thread(work.get(0));
        worker.start();
        worker.join();
        assertEquals(0, adapter.getGroupCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, adapter.getGroupCount());
    }

    @Test
    public void noMatchShowsTheNoMatchView() {
        FindActivity activity = find("zebra");
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertEquals(context.getString(R.string.find_activity_no_matche_found),
                ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void pickingAMatchReturnsItsPlace() {
        FindActivity activity = find("android");
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.find_activity_list);
        list.expandGroup(1);
        // Flat positions: group 0, group 1, its first child.
        list.performItemClick(null, 2, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(2, result.getIntExtra("spineIndex", -1));
        assertEquals(0, result.getIntExtra("itemIndex", -1));
        assertEquals("android", result.getStringExtra("searchString"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clearHistoryEmptiesTheRecentQueries() {
        Uri suggestions = Uri.parse("content://" + BookViewSearchSuggestionsProvider.AUTHORITY + "/suggestions");
        ContentValues values = new ContentValues();
        values.put("display1", "android");
        values.put("query", "android");
        values.put("date", 1L);
        context.getContentResolver().insert(suggestions, values);
        assertEquals(1, context.getContentResolver().query(suggestions, null, null, null, null).getCount());

        shadowOf(find("android")).clickMenuItem(R.id.find_activity_menu_item_clear_history);
        assertEquals(0, context.getContentResolver().query(suggestions, null, null, null, null).getCount());
    }
}
