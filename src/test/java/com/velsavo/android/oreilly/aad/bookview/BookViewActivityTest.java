package com.velsavo.android.oreilly.aad.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velsavo.android.oreilly.aad.R;
import com.velsavo.android.oreilly.aad.provider.BookViewSearchSuggestionsProvider;
import com.velsavo.android.oreilly.aad.provider.FileSystem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The launcher reading the packaged book, and a long-pressed image opened through
 * the file system provider.
 */
@RunWith(RobolectricTestRunner.class)
public class BookViewActivityTest {

    private static final String BASE = "file:///android_asset/OEBPS/";

    private Context context;
    private SharedPreferences preferences;
    private ActivityController<BookViewActivity> controller;
    private BookViewActivity activity;
    private BookWebView web;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void start() {
        controller = Robolectric.buildActivity(BookViewActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        web = (BookWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ShadowWebView.LoadDataWithBaseURL lastLoad() {
        return shadowOf((WebView) web).getLastLoadDataWithBaseURL();
    }

    /** The page script's callback, called as the page would once paginated. */
    private void paginated(int pages) {
        ((BookWebView.JavaScriptCallbackInterface) shadowOf((WebView) web).getJavascriptInterface("callback"))
                .loadCompleted(pages, 0f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MotionEvent event(float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
    }

    /** Robolectric's WebView takes no focus, so the keys go to the view itself. */
    private void volume(int keyCode) {
        assertTrue(web.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        assertTrue(web.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
    }

    @Test
    public void startsOnTheFirstSpineDocumentWithThePaginationScript() {
        start();
        assertEquals(BASE + "cover.html", lastLoad().baseUrl);
        assertEquals("application/xhtml+xml", lastLoad().mimeType);
        assertTrue(lastLoad().data.contains("tagoreillycom20090505oreillyimages295645.jpg"));
        assertTrue(lastLoad().data.contains("window.callback.loadCompleted(pageCount, position);"));
        assertTrue(lastLoad().data.contains("screenWidth = " + web.getWidth() + ";"));
    }

    @Test
    public void tapsFlingsAndVolumeKeysTurnPagesAndChapters() {
        start();
        paginated(3);
        assertEquals(1, web.getCurrentPage());
        // Robolectric's WebView is never given a size: any x > 0 is the right half.
        web.onSingleTapUp(event(1, 10));
        assertEquals(2, web.getCurrentPage());
        web.onFling(event(200, 200), event(100, 200), -1000, 0);
        assertEquals(3, web.getCurrentPage());
        volume(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(2, web.getCurrentPage());
        volume(KeyEvent.KEYCODE_VOLUME_DOWN);
        volume(KeyEvent.KEYCODE_VOLUME_DOWN);
        // Past the last page: the next document, from its start.
        assertEquals(BASE + "pr01.html", lastLoad().baseUrl);
        assertTrue(lastLoad().data.contains("startPosition = 0.0;"));

        paginated(2);
        web.onSingleTapUp(event(0, 10));
        // Before the first page: the previous document, at its end.
        assertEquals(BASE + "cover.html", lastLoad().baseUrl);
        assertTrue(lastLoad().data.contains("startPosition = 1.0;"));
        paginated(1);
        web.onSingleTapUp(event(0, 10));
        assertEquals(BASE + "cover.html", lastLoad().baseUrl);
    }

    @Test
    public void linksOpenInTheBookOrOutside() {
        start();
        activity.onOpenLink(BASE + "ch01s02.html#install");
        assertEquals(BASE + "ch01s02.html", lastLoad().baseUrl);
        assertTrue(lastLoad().data.contains("fragmentId = 'install';"));
        activity.onOpenLink("https://www.example.com/android");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://www.example.com/android"), view.getData());
    }

    @Test
    public void tocPickOpensItsEntry() {
        start();
        activity.onOpenLink(BASE + "ch01.html");
        shadowOf(activity).clickMenuItem(R.id.bookview_menu_item_toc);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TocListAdapter adapter = (TocListAdapter) dialog.getListView().getAdapter();
        assertEquals(4, adapter.getCount());
        assertTrue(adapter.getView(1, null, dialog.getListView()).findViewById(R.id.book_view_toc_list_row_text)
                .getBackground() != null);
        dialog.getListView().performItemClick(null, 2, 2);
        assertEquals(BASE + "ch01s02.html", lastLoad().baseUrl);
        assertTrue(lastLoad().data.contains("fragmentId = 'install';"));
    }

    @Test
    public void searchSavesTheQueryFindsItAndHighlightsThePick() throws Exception {
        start();
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "android"));
        Uri suggestions = Uri.parse("content://" + BookViewSearchSuggestionsProvider.AUTHORITY + "/suggestions");
        // SearchRecentSuggestions saves on a thread of its own.
        for (int i = 0; i < 100 && count(suggestions) == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, count(suggestions));

        Intent find = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FindActivity.class.getName(), find.getComponent().getClassName());
        assertEquals("android", find.getStringExtra("searchString"));
        assertEquals("OEBPS", find.getStringExtra("opfDir"));
        assertEquals(5, find.getStringArrayListExtra("spineHrefList").size());
        assertEquals("Preface", find.getStringArrayListExtra("tocLabelList").get(0));
        assertEquals("pr01.html", find.getStringArrayListExtra("tocContentList").get(0));

        shadowOf(activity).receiveResult(find, Activity.RESULT_OK, new Intent()
                .putExtra("spineIndex", 2).putExtra("itemIndex", 0).putExtra("searchString", "android"));
        assertEquals(BASE + "ch01.html", lastLoad().baseUrl);
        assertTrue(lastLoad().data.contains("<span id=\"velsavo_match0\" class=\"velsavo_match\">Android</span>"));
        assertTrue(lastLoad().data.contains("fragmentId = 'velsavo_match0';"));
        // The term is matched as text, and the default highlight is a colour CSS reads.
        shadowOf(activity).receiveResult(find, Activity.RESULT_OK, new Intent()
                .putExtra("spineIndex", 4).putExtra("itemIndex", 0).putExtra("searchString", "screens."));
        assertTrue(lastLoad().data.contains("<span id=\"velsavo_match0\" class=\"velsavo_match\">screens.</span>"));
        Matcher highlight = Pattern.compile("background-color:(#\\w+);").matcher(lastLoad().data);
        assertTrue(highlight.find());
        Color.parseColor(highlight.group(1));

        shadowOf(activity).clickMenuItem(R.id.bookview_menu_item_clear_search);
        assertTrue(shadowOf((WebView) web).getLastLoadedUrl().contains("deleteRule"));
    }

    @Test
    public void dayNightAndSettings() {
        start();
        shadowOf(activity).clickMenuItem(R.id.bookview_menu_item_switch_day_night_theme);
        assertTrue(preferences.getBoolean("use_night_theme", false));

        shadowOf(activity).clickMenuItem(R.id.bookview_menu_item_settings);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        preferences.edit().putString("font_weight", "bold").putString("font_size", "24").commit();
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(BASE + "cover.html", lastLoad().baseUrl);
        assertTrue(lastLoad().data.contains("mStyle.fontWeight = 'bold';"));
        assertTrue(lastLoad().data.contains("mStyle.fontSize = '24px';"));
        assertTrue(lastLoad().data.contains("'#FFFFFF'"));
    }

    @Test
    public void storedBrightnessReachesTheWindow() {
        preferences.edit().putFloat("display_brightness", 0.4f).commit();
        start();
        assertEquals(0.4f, activity.getWindow().getAttributes().screenBrightness, 0f);
        preferences.edit().putFloat("display_brightness", 0.7f).commit();
        assertEquals(0.7f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void longPressedImageOpensThroughTheFileSystemProvider() throws Exception {
        start();
        String image = "OEBPS/tagoreillycom20090505oreillyimages295664.png";
        shadowOf((WebView) web).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "file:///android_asset/" + image));
        web.onLongPress(event(10, 10));

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals(FileSystem.AUTHORITY, view.getData().getAuthority());
        byte[] expected = read(context.getAssets().open(image));
        assertEquals(expected.length, read(context.getContentResolver().openInputStream(view.getData())).length);
        assertFalse(expected.length == 0);
    }

    private int count(Uri uri) {
        try (android.database.Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            input.transferTo(out);
            return out.toByteArray();
        }
    }
}
