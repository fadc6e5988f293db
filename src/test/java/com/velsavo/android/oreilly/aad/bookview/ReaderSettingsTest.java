/*
 * Checks, under Robolectric, the book view's table-of-contents row adapter and its reader settings
 * activity. The settings checks cover summaries built from stored codes or defaults, which tap
 * zones are enabled, brightness edges that exclude each other, the font family picker dialog and
 * the theme preview web view. Tests that need stored values write them into the default shared
 * preferences before open(), so the activity sees them from its first bind. Writes made after
 * open() check that the screen follows later changes.
 */
package com.velsavo.android.oreilly.aad.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velsavo.android.oreilly.aad.R;
import com.velsavo.android.oreilly.aad.bookview.preferences.BookViewPreferences;
import com.velsavo.android.oreilly.aad.bookview.preferences.FontFamilyListPreference;
import com.velsavo.android.oreilly.aad.bookview.preferences.FontFamilySingleChoiceAdapter;
import com.velsavo.android.oreilly.aad.bookview.preferences.PreviewWebView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The table of contents list and the reader settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest {

    /**
     * Application context from Robolectric; used to build the adapter, parent layouts and the
     * preferences store.
     */
    private Context context;
    /**
     * Default shared preferences, the store the activity reads and writes, as the check of a
     * stored boolean after a checkbox change shows.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * setup() drives the activity through create, start and resume, so its preferences are bound
     * and findPreference works once this returns.
     */
    private BookViewPreferences open() {
        return Robolectric.buildActivity(BookViewPreferences.class).setup().get();
    }

    @Test
    public void tocRowsIndentByDepthAndHighlightTheCurrentOne() {
        // Three entries at depths 0, 1 and 2, with index 1 ("Chapter") passed as the current
        // entry.
        TocListAdapter adapter = new TocListAdapter(context, List.of("Part", "Chapter", "Section"),
                List.of(0, 1, 2), 1);
        FrameLayout parent = new FrameLayout(context);
        TextView part = (TextView) adapter.getView(0, null, parent).findViewById(R.id.book_view_toc_list_row_text);
        TextView chapter = (TextView) adapter.getView(1, null, parent).findViewById(R.id.book_view_toc_list_row_text);
        TextView section = (TextView) adapter.getView(2, null, parent).findViewById(R.id.book_view_toc_list_row_text);
        assertEquals("Part", part.getText().toString());
        // Left padding grows by 20 per level from a base of 10: depth 0 gives 10, depth 1 gives 30
        // and depth 2 gives 50.
        assertEquals(10, part.getPaddingLeft());
        assertEquals(30, chapter.getPaddingLeft());
        assertEquals(50, section.getPaddingLeft());
        // Only the current row is marked, with a translucent dark background and white text; the
        // "Part" row has no background at all.
        assertEquals(context.getResources().getColor(R.color.translucent_dark),
                ((ColorDrawable) chapter.getBackground()).getColor());
        assertEquals(Color.WHITE, chapter.getCurrentTextColor());
        assertEquals(null, part.getBackground());
    }

    @Test
    public void summariesShowTheLabelOfTheStoredCodeOrTheDefault() {
        // Stored codes "20" and "IGNORE" show as the labels "20 px" and "Nothing"; keys never
        // written show the label of their default.
        preferences.edit().putString("font_size", "20").putString("left_tap", "IGNORE").commit();
        BookViewPreferences activity = open();
        assertEquals("20 px", activity.findPreference("font_size").getSummary());
        assertEquals("Nothing", activity.findPreference("left_tap").getSummary());
        assertEquals("Normal", activity.findPreference("font_weight").getSummary());
        assertEquals("Sky blue", activity.findPreference("day_theme_highlight_color").getSummary());
        assertEquals("750 ms", activity.findPreference("scroll_duration").getSummary());
        assertEquals("Next page", activity.findPreference("left_fling").getSummary());
        assertEquals("Georgia", activity.findPreference("font_family").getSummary());

        // Written after the activity is open, so the summary has to follow the change without
        // reopening; the code "200" shows as "Double".
        preferences.edit().putString("line_height", "200").commit();
        assertEquals("Double", activity.findPreference("line_height").getSummary());
    }

    @Test
    public void tapSplitEnablesOnePairOfTapZones() {
        BookViewPreferences activity = open();
        // By default the left and right zones are enabled and the top and bottom ones are not;
        // checking the vertical split swaps the pair.
        assertTrue(activity.findPreference("left_tap").isEnabled());
        assertFalse(activity.findPreference("top_tap").isEnabled());
        ((CheckBoxPreference) activity.findPreference("tap_split_vertical")).setChecked(true);
        assertTrue(activity.findPreference("top_tap").isEnabled());
        assertTrue(activity.findPreference("bottom_tap").isEnabled());
        assertFalse(activity.findPreference("left_tap").isEnabled());
        assertFalse(activity.findPreference("right_tap").isEnabled());
    }

    @Test
    public void checkingOneBrightnessEdgeUnchecksTheOthers() {
        BookViewPreferences activity = open();
        CheckBoxPreference left = (CheckBoxPreference) activity.findPreference("brightness_control_left_edge");
        CheckBoxPreference bottom = (CheckBoxPreference) activity.findPreference("brightness_control_bottom_edge");
        // The left edge starts out checked by default.
        assertTrue(left.isChecked());
        bottom.setChecked(true);
        assertFalse(left.isChecked());
        // The default passed here is true, so reading false proves that a false was written, not
        // merely that the key is absent.
        assertFalse(preferences.getBoolean("brightness_control_left_edge", true));
        left.setChecked(true);
        assertFalse(bottom.isChecked());
    }

    @Test
    public void fontFamilyDialogShowsTheFontsAndStoresAPick() {
        // Stored before opening so that the dialog can mark "serif" as the current pick.
        preferences.edit().putString("font_family", "serif").commit();
        BookViewPreferences activity = open();
        FontFamilyListPreference fontFamily = (FontFamilyListPreference) activity.findPreference("font_family");
        // Clicking the preference opens its list dialog; getLatestDialog then returns that dialog.
        fontFamily.performClick(activity.getPreferenceScreen());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        assertTrue(adapter instanceof FontFamilySingleChoiceAdapter);
        // Four fonts: row 0 is Georgia, the default summary, and row 1 is serif, the stored value,
        // so only row 1 is checked.
        assertEquals(4, adapter.getCount());
        View serif = adapter.getView(1, null, new FrameLayout(context));
        assertTrue(((CheckedTextView) serif.findViewById(R.id.select_dialog_font_family_singlechoice_text)).isChecked());
        View georgia = adapter.getView(0, null, new FrameLayout(context));
        assertFalse(((CheckedTextView) georgia.findViewById(R.id.select_dialog_font_family_singlechoice_text)).isChecked());
        // Each row also has a WebView; the serif row loads HTML that writes the font's label in
        // that same font family.
        ShadowWebView row = shadowOf((android.webkit.WebView) serif.findViewById(
                R.id.select_dialog_font_family_singlechoice_webview));
        assertTrue(row.getLastLoadData().data.contains("font-family:serif'>Serif<"));

        // Picking row 2 stores "sans-serif" and changes the summary to its label at once.
        dialog.getListView().performItemClick(null, 2, 2);
        assertEquals("sans-serif", preferences.getString("font_family", null));
        assertEquals("Sans serif", fontFamily.getSummary());
    }

    @Test
    public void previewPreferenceBindsAPreviewOfItsTheme() {
        // The night theme is switched on, yet the preview below belongs to the day theme.
        preferences.edit().putBoolean("use_night_theme", true).commit();
        BookViewPreferences activity = open();
        Preference preview = activity.findPreference("day_theme_preview");
        // A null convertView makes the preference inflate a fresh row holding the preview web
        // view.
        View view = preview.getView(null, new FrameLayout(activity));
        PreviewWebView web = (PreviewWebView) view.findViewById(R.id.preference_layout_preview_webview);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file:///android_asset/bookview_preferences_preview.html", shadow.getLastLoadedUrl());
        // Robolectric runs no page, so onPageFinished is called by hand; the preview then loads a
        // script URL that sets the theme's colours.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        // The day preview shows day colours although the night theme is in use.
        assertTrue(shadow.getLastLoadedUrl().contains("style.color = '#000000'"));

        // A later change to the day font colour reaches the already bound preview as a new script
        // carrying the new colour.
        preferences.edit().putString("day_theme_font_color", "#000080").commit();
        assertTrue(shadow.getLastLoadedUrl().contains("style.color = '#000080'"));
    }
}
