/*
 * Shows the reader's settings screen built from the bookview_preferences XML and keeps each
 * entry's summary line in step with the value held in the default shared preferences. onCreate
 * looks up every entry by key, registers the activity as a change listener, then runs one update
 * method per setting. Each later change comes back through onSharedPreferenceChanged, which routes
 * the key to that same method. Most update methods read a stored string, fall back to a
 * BookViewPreferencesConstants default and turn it into a label with mapStringInArrays; the
 * tap-split switch and the four brightness-edge checkboxes instead change other entries' enabled
 * or checked state.
 */
package com.velsavo.android.oreilly.aad.bookview.preferences;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.velsavo.android.oreilly.aad.R;

/**
 * Is the screen and its own change listener, so the same instance both shows the entries and hears
 * every saved change while it is registered between onCreate and onDestroy.
 */
public class BookViewPreferences extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	/**
	 * Handles to entries of the inflated screen, filled once in onCreate; every update method
	 * writes to one of them, so none may run before those lookups.
	 */
	private Preference mFontFamilyPreference;
	private Preference mFontSizePreference;
	private Preference mFontWeightPreference;
	private Preference mLineHeightPreference;
	private Preference mHPaddingPreference;
	private Preference mVPaddingPreference;
	private Preference mScrollDuration;
	private Preference mDayFontColorPreference;
	private Preference mDayBackgroundColorPreference;
	private Preference mDayLinkColorPreference;
	private Preference mDayHighlightColorPreference;
	private Preference mNightFontColorPreference;
	private Preference mNightBackgroundColorPreference;
	private Preference mNightLinkColorPreference;
	private Preference mNightHighlightColorPreference;
	private Preference mLeftTap;
	private Preference mRightTap;
	private Preference mTopTap;
	private Preference mBottomTap;
	private Preference mLeftFling;
	private Preference mRightFling;	
	private Preference mUpwardFling;
	private Preference mDownwardFling;	
	/**
	 * Typed as CheckBoxPreference so the brightness methods can call setChecked; the cast in
	 * onCreate throws ClassCastException if the entry under that key is of another type.
	 */
	private CheckBoxPreference mBrightnessControlLeftEdge;

	private CheckBoxPreference mBrightnessControlRightEdge;

	private CheckBoxPreference mBrightnessControlTopEdge;

	private CheckBoxPreference mBrightnessControlBottomEdge;
	
	/**
	 * @see android.preference.PreferenceActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Inflates the hierarchy first, since findPreference below searches only what has been
		// added here.
		addPreferencesFromResource(R.xml.bookview_preferences);
		
		// These key strings must match those in the XML resource, the getString or getBoolean
		// reads and the branches of onSharedPreferenceChanged; renaming one means changing all of
		// them.
		this.mFontFamilyPreference = findPreference("font_family");
		this.mFontSizePreference = findPreference("font_size");
		this.mFontWeightPreference = findPreference("font_weight");
		this.mLineHeightPreference = findPreference("line_height");
		this.mHPaddingPreference = findPreference("hpadding_size");
		this.mVPaddingPreference = findPreference("vpadding_size");
		this.mScrollDuration = findPreference("scroll_duration");
		this.mDayFontColorPreference = findPreference("day_theme_font_color");
		this.mDayBackgroundColorPreference = findPreference("day_theme_background_color");
		this.mDayLinkColorPreference = findPreference("day_theme_link_color");
		this.mDayHighlightColorPreference = findPreference("day_theme_highlight_color");
		this.mNightFontColorPreference = findPreference("night_theme_font_color");
		this.mNightBackgroundColorPreference = findPreference("night_theme_background_color");
		this.mNightLinkColorPreference = findPreference("night_theme_link_color");
		this.mNightHighlightColorPreference = findPreference("night_theme_highlight_color");
		this.mLeftTap = findPreference("left_tap");
		this.mRightTap = findPreference("right_tap");
		this.mTopTap = findPreference("top_tap");
		this.mBottomTap = findPreference("bottom_tap");
		this.mLeftFling = findPreference("left_fling");
		this.mRightFling = findPreference("right_fling");		
		this.mUpwardFling = findPreference("upward_fling");
		this.mDownwardFling = findPreference("downward_fling");
		this.mBrightnessControlLeftEdge = (CheckBoxPreference) findPreference("brightness_control_left_edge");
		this.mBrightnessControlRightEdge = (CheckBoxPreference) findPreference("brightness_control_right_edge");
		this.mBrightnessControlTopEdge = (CheckBoxPreference) findPreference("brightness_control_top_edge");
		this.mBrightnessControlBottomEdge = (CheckBoxPreference) findPreference("brightness_control_bottom_edge");
		
		Resources resources = getResources();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered before the first round of updates, so the checkboxes the brightness methods
		// uncheck below already report back through onSharedPreferenceChanged.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		
		// Fills every summary and state from what is stored now, because the listener only reports
		// changes made after registration.
		updateFontFamilySummary(resources, sharedPreferences);
		updateFontSizeSummary(resources, sharedPreferences);
		updateFontWeightSummary(resources, sharedPreferences);
		updateLineHeightSummary(resources, sharedPreferences);
		updateHorizontalPaddingSummary(resources, sharedPreferences);
		updateVerticalPaddingSummary(resources, sharedPreferences);
		updateScrollDurationSummary(resources, sharedPreferences);
		updateDayFontColorSummary(resources, sharedPreferences);
		updateDayBackgroundColorSummary(resources, sharedPreferences);
		updateDayLinkColorSummary(resources, sharedPreferences);
		updateDayHighlightColorSummary(resources, sharedPreferences);
		updateNightFontColorSummary(resources, sharedPreferences);
		updateNightBackgroundColorSummary(resources, sharedPreferences);
		updateNightLinkColorSummary(resources, sharedPreferences);
		updateNightHighlightColorSummary(resources, sharedPreferences);
		updateTapSplitVertical(resources, sharedPreferences);
		updateLeftTap(resources, sharedPreferences);
		updateRightTap(resources, sharedPreferences);
		updateTopTap(resources, sharedPreferences);
		updateBottomTap(resources, sharedPreferences);
		updateLeftFling(resources, sharedPreferences);
		updateRightFling(resources, sharedPreferences);
		updateUpwardFling(resources, sharedPreferences);
		updateDownwardFling(resources, sharedPreferences);
		// The brightness edges run in the order top, left, right, bottom; if more than one edge is
		// stored as on, the first in this order that is on unchecks the rest, and the later
		// methods then read false and leave things as they are.
		updateBrightnessControlTopEdge(resources, sharedPreferences);
		updateBrightnessControlLeftEdge(resources, sharedPreferences);
		updateBrightnessControlRightEdge(resources, sharedPreferences);
		updateBrightnessControlBottomEdge(resources, sharedPreferences);
	}

	/**
	 * @see android.preference.PreferenceActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Removes the registration made in onCreate so this destroyed activity gets no further
		// change calls.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Fetched once per change and handed to whichever update method the key selects.
		Resources res = getResources();
		// Each key goes to the one method that refreshes its entry; a key with no branch here
		// changes nothing on screen.
		if (key.equals("font_family")) {
			updateFontFamilySummary(res, sharedPreferences);
		} else if (key.equals("font_size")) {
			updateFontSizeSummary(res, sharedPreferences);
		} else if (key.equals("font_weight")) {
			updateFontWeightSummary(res, sharedPreferences);
		} else if (key.equals("line_height")) {
			updateLineHeightSummary(res, sharedPreferences);
		} else if (key.equals("hpadding_size")) {
			updateHorizontalPaddingSummary(res, sharedPreferences);
		}else if (key.equals("vpadding_size")) {
			updateVerticalPaddingSummary(res, sharedPreferences);
		} else if (key.equals("scroll_duration")) {
			updateScrollDurationSummary(res, sharedPreferences);
		} else if (key.equals("day_theme_font_color")) {
			updateDayFontColorSummary(res, sharedPreferences);
		} else if (key.equals("day_theme_background_color")) {
			updateDayBackgroundColorSummary(res, sharedPreferences);
		} else if (key.equals("day_theme_link_color")) {
			updateDayLinkColorSummary(res, sharedPreferences);
		} else if (key.equals("day_theme_highlight_color")) {
			updateDayHighlightColorSummary(res, sharedPreferences);
		} else if (key.equals("night_theme_font_color")) {
			updateNightFontColorSummary(res, sharedPreferences);
		} else if (key.equals("night_theme_background_color")) {
			updateNightBackgroundColorSummary(res, sharedPreferences);
		} else if (key.equals("night_theme_link_color")) {
			updateNightLinkColorSummary(res, sharedPreferences);
		} else if (key.equals("night_theme_highlight_color")) {
			updateNightHighlightColorSummary(res, sharedPreferences);
		} else if (key.equals("tap_split_vertical")) {
			updateTapSplitVertical(res, sharedPreferences);
		} else if (key.equals("left_tap")) {
			updateLeftTap(res, sharedPreferences);
		} else if (key.equals("right_tap")) {
			updateRightTap(res, sharedPreferences);
		} else if (key.equals("top_tap")) {
			updateTopTap(res, sharedPreferences);
		} else if (key.equals("bottom_tap")) {
			updateBottomTap(res, sharedPreferences);
		} else if (key.equals("left_fling")) {
			updateLeftFling(res, sharedPreferences);
		} else if (key.equals("right_fling")) {
			updateRightFling(res, sharedPreferences);				
		}else if (key.equals("upward_fling")) {
			updateUpwardFling(res, sharedPreferences);
		} else if (key.equals("downward_fling")) {
			updateDownwardFling(res, sharedPreferences);			
		}else if (key.equals("brightness_control_left_edge")) {
			updateBrightnessControlLeftEdge(res, sharedPreferences);
		} else if (key.equals("brightness_control_right_edge")) {
			updateBrightnessControlRightEdge(res, sharedPreferences);
		} else if (key.equals("brightness_control_top_edge")) {
			updateBrightnessControlTopEdge(res, sharedPreferences);
		} else if (key.equals("brightness_control_bottom_edge")) {
			updateBrightnessControlBottomEdge(res, sharedPreferences);
		} 
	}

	/**
	 * Reads the stored color code, falling back to defaultNightHighlightColor, finds it in
	 * color_codes and shows the name at the same index in color. With nothing stored the code is
	 * "#006400": if it sits at index k of color_codes the summary is color[k], otherwise the raw
	 * text "#006400" is shown.
	 */
	private void updateNightHighlightColorSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// Highlight color
		String defValue = BookViewPreferencesConstants.defaultNightHighlightColor;
		String value = sharedPreferences.getString("night_theme_highlight_color", defValue);
		String[] values = res.getStringArray(R.array.color_codes);
		String[] labels = res.getStringArray(R.array.color);
		String label = mapStringInArrays(value, values, labels);
		mNightHighlightColorPreference.setSummary(label);
	}

	/**
	 * Same color lookup for the night link color; color_codes and color are parallel arrays shared
	 * by all eight color entries.
	 */
	private void updateNightLinkColorSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// Link color
		String defValue = BookViewPreferencesConstants.defaultNightLinkColor;
		String value = sharedPreferences.getString("night_theme_link_color", defValue);
		String[] values = res.getStringArray(R.array.color_codes);
		String[] labels = res.getStringArray(R.array.color);
		String label = mapStringInArrays(value, values, labels);
		mNightLinkColorPreference.setSummary(label);
	}

	/**
	 * Night background color, same lookup; a stored code missing from color_codes shows as the
	 * code itself.
	 */
	private void updateNightBackgroundColorSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// background-color 
		String defValue = BookViewPreferencesConstants.defaultNightBackgroundColor;
		String value = sharedPreferences.getString("night_theme_background_color", defValue);
		String[] values = res.getStringArray(R.array.color_codes);
		String[] labels = res.getStringArray(R.array.color);
		String label = mapStringInArrays(value, values, labels);
		mNightBackgroundColorPreference.setSummary(label);
		
	}

	/**
	 * Night font color, same lookup with defaultNightFontColor as the fallback code.
	 */
	private void updateNightFontColorSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// Font color
		String defValue = BookViewPreferencesConstants.defaultNightFontColor;
		String value = sharedPreferences.getString("night_theme_font_color", defValue);
		String[] values = res.getStringArray(R.array.color_codes);
		String[] labels = res.getStringArray(R.array.color);
		String label = mapStringInArrays(value, values, labels);
		mNightFontColorPreference.setSummary(label);
	}

	/**
	 * Day link color; the day and night entries differ only in key and default, not in the arrays
	 * used.
	 */
	private void updateDayLinkColorSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// Link color
		String defValue = BookViewPreferencesConstants.defaultDayLinkColor;
		String value = sharedPreferences.getString("day_theme_link_color", defValue);
		String[] values = res.getStringArray(R.array.color_codes);
		String[] labels = res.getStringArray(R.array.color);
		String label = mapStringInArrays(value, values, labels);
		mDayLinkColorPreference.setSummary(label);
	}

	/**
	 * Day highlight color, same lookup with defaultDayHighlightColor as the fallback.
	 */
	private void updateDayHighlightColorSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// Highlight color
		String defValue = BookViewPreferencesConstants.defaultDayHighlightColor;
		String value = sharedPreferences.getString("day_theme_highlight_color", defValue);
		String[] values = res.getStringArray(R.array.color_codes);
		String[] labels = res.getStringArray(R.array.color);
		String label = mapStringInArrays(value, values, labels);
		mDayHighlightColorPreference.setSummary(label);
	}

	/**
	 * Day background color, same lookup with defaultDayBackgroundColor as the fallback.
	 */
	private void updateDayBackgroundColorSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// background-color 
		String defValue = BookViewPreferencesConstants.defaultDayBackgroundColor;
		String value = sharedPreferences.getString("day_theme_background_color", defValue);
		String[] values = res.getStringArray(R.array.color_codes);
		String[] labels = res.getStringArray(R.array.color);
		String label = mapStringInArrays(value, values, labels);
		mDayBackgroundColorPreference.setSummary(label);
		
	}

	/**
	 * Day font color, same lookup with defaultDayFontColor as the fallback.
	 */
	private void updateDayFontColorSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// Font color
		String defValue = BookViewPreferencesConstants.defaultDayFontColor;
		String value = sharedPreferences.getString("day_theme_font_color", defValue);
		String[] values = res.getStringArray(R.array.color_codes);
		String[] labels = res.getStringArray(R.array.color);
		String label = mapStringInArrays(value, values, labels);
		mDayFontColorPreference.setSummary(label);
	}

	private void updateVerticalPaddingSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// Padding 
		String defValue = String.valueOf(BookViewPreferencesConstants.defaultVPadding);
		String value = sharedPreferences.getString("vpadding_size", defValue);
		String[] values = res.getStringArray(R.array.paddingsize_codes);
		String[] labels = res.getStringArray(R.array.paddingsize);
		String label = mapStringInArrays(value, values, labels);
		mVPaddingPreference.setSummary(label);
	}
	
	private void updateHorizontalPaddingSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// Padding 
		String defValue = String.valueOf(BookViewPreferencesConstants.defaultHPadding);
		String value = sharedPreferences.getString("hpadding_size", defValue);
		String[] values = res.getStringArray(R.array.paddingsize_codes);
		String[] labels = res.getStringArray(R.array.paddingsize);
		String label = mapStringInArrays(value, values, labels);
		mHPaddingPreference.setSummary(label);
	}

	private void updateLineHeightSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// Line height
		String defValue = String.valueOf(BookViewPreferencesConstants.defaultLineHeight);
		String value = sharedPreferences.getString("line_height", defValue);
		String[] values = res.getStringArray(R.array.lineheight_codes);
		String[] labels = res.getStringArray(R.array.lineheight);
		String label = mapStringInArrays(value, values, labels);
		mLineHeightPreference.setSummary(label);
	}

	private void updateFontWeightSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// Font weight
		String defValue = BookViewPreferencesConstants.defaultFontWeight;
		String value = sharedPreferences.getString("font_weight", defValue);
		String[] values = res.getStringArray(R.array.fontweight_codes);
		String[] labels = res.getStringArray(R.array.fontweight);
		String label = mapStringInArrays(value, values, labels);
		mFontWeightPreference.setSummary(label);
	}

	private void updateFontSizeSummary(Resources res,
			SharedPreferences sharedPreferences) {
		// Font size
		String defValue = String.valueOf(BookViewPreferencesConstants.defaultFontSize);
		String value = sharedPreferences.getString("font_size", defValue);
		String[] values = res.getStringArray(R.array.fontsize_codes);
		String[] labels = res.getStringArray(R.array.fontsize);
		String label = mapStringInArrays(value, values, labels);
		mFontSizePreference.setSummary(label);
	}

	private void updateFontFamilySummary(Resources res,
			SharedPreferences sharedPreferences) {

		// The summary shows the label from fontfamily for the stored code, e.g. the default
		// "georgia" is replaced by its label only if it appears in fontfamily_codes.
		String defValue = BookViewPreferencesConstants.defaultFontFamily;
		String value = sharedPreferences.getString("font_family", defValue);
		String[] values = res.getStringArray(R.array.fontfamily_codes);
		String[] labels = res.getStringArray(R.array.fontfamily);
		String label = mapStringInArrays(value, values, labels);
		mFontFamilyPreference.setSummary(label);
	}
	
	private void updateScrollDurationSummary(Resources res,
			SharedPreferences sharedPreferences) {

		// The default 750 becomes "750" and is matched as text against scrollduration_codes.
		String defValue = String.valueOf(BookViewPreferencesConstants.defaultScrollDuration);
		String value = sharedPreferences.getString("scroll_duration", defValue);
		String[] values = res.getStringArray(R.array.scrollduration_codes);
		String[] labels = res.getStringArray(R.array.scrollduration);
		String label = mapStringInArrays(value, values, labels);
		mScrollDuration.setSummary(label);
	}
	
	/**
	 * With true, the top and bottom tap entries are enabled and left and right disabled; with the
	 * default false it is the other way round. Summaries are not touched, so a disabled entry
	 * still shows its stored action.
	 */
	private void updateTapSplitVertical(Resources res,
			SharedPreferences sharedPreferences) {
		
		boolean value = sharedPreferences.getBoolean("tap_split_vertical", BookViewPreferencesConstants.defaultTapSplitVertical);
		
		mTopTap.setEnabled(value);
		mBottomTap.setEnabled(value);
		mLeftTap.setEnabled(!value);
		mRightTap.setEnabled(!value);

	}

	private void updateLeftTap(Resources res, SharedPreferences sharedPreferences) {

		// Every tap and fling entry maps through navigation_controls_codes and
		// navigation_controls. With nothing stored, the left tap falls back to "PREVIOUS_PAGE" and
		// shows its label if that code is in the array.
		String defValue = BookViewPreferencesConstants.defaultLeftTap;
		String value = sharedPreferences.getString("left_tap", defValue);
		String[] values = res.getStringArray(R.array.navigation_controls_codes);
		String[] labels = res.getStringArray(R.array.navigation_controls);
		String label = mapStringInArrays(value, values, labels);
		mLeftTap.setSummary(label);
	}
	

	private void updateRightTap(Resources res, SharedPreferences sharedPreferences) {

		// Right tap falls back to "NEXT_PAGE", mapped through the same navigation arrays.
		String defValue = BookViewPreferencesConstants.defaultRightTap;
		String value = sharedPreferences.getString("right_tap", defValue);
		String[] values = res.getStringArray(R.array.navigation_controls_codes);
		String[] labels = res.getStringArray(R.array.navigation_controls);
		String label = mapStringInArrays(value, values, labels);
		mRightTap.setSummary(label);
	}
		
	private void updateTopTap(Resources res, SharedPreferences sharedPreferences) {

		// Top tap falls back to "IGNORE"; its entry is enabled only while tap_split_vertical is
		// true.
		String defValue = BookViewPreferencesConstants.defaultTopTap;
		String value = sharedPreferences.getString("top_tap", defValue);
		String[] values = res.getStringArray(R.array.navigation_controls_codes);
		String[] labels = res.getStringArray(R.array.navigation_controls);
		String label = mapStringInArrays(value, values, labels);
		mTopTap.setSummary(label);
	}

	private void updateBottomTap(Resources res, SharedPreferences sharedPreferences) {

		// Bottom tap falls back to "IGNORE" and is enabled together with the top tap.
		String defValue = BookViewPreferencesConstants.defaultBottomTap;
		String value = sharedPreferences.getString("bottom_tap", defValue);
		String[] values = res.getStringArray(R.array.navigation_controls_codes);
		String[] labels = res.getStringArray(R.array.navigation_controls);
		String label = mapStringInArrays(value, values, labels);
		mBottomTap.setSummary(label);
	}
	
	private void updateLeftFling(Resources res, SharedPreferences sharedPreferences) {

		// Left fling falls back to "NEXT_PAGE", the reverse of the left tap default.
		String defValue = BookViewPreferencesConstants.defaultLeftFling;
		String value = sharedPreferences.getString("left_fling", defValue);
		String[] values = res.getStringArray(R.array.navigation_controls_codes);
		String[] labels = res.getStringArray(R.array.navigation_controls);
		String label = mapStringInArrays(value, values, labels);
		mLeftFling.setSummary(label);
	}
		
	private void updateRightFling(Resources res, SharedPreferences sharedPreferences) {

		// Right fling falls back to "PREVIOUS_PAGE".
		String defValue = BookViewPreferencesConstants.defaultRightFling;
		String value = sharedPreferences.getString("right_fling", defValue);
		String[] values = res.getStringArray(R.array.navigation_controls_codes);
		String[] labels = res.getStringArray(R.array.navigation_controls);
		String label = mapStringInArrays(value, values, labels);
		mRightFling.setSummary(label);
	}	
	
	private void updateUpwardFling(Resources res, SharedPreferences sharedPreferences) {

		// Upward fling falls back to "IGNORE", mapped through the same navigation arrays.
		String defValue = BookViewPreferencesConstants.defaultUpwardFling;
		String value = sharedPreferences.getString("upward_fling", defValue);
		String[] values = res.getStringArray(R.array.navigation_controls_codes);
		String[] labels = res.getStringArray(R.array.navigation_controls);
		String label = mapStringInArrays(value, values, labels);
		mUpwardFling.setSummary(label);
	}

	private void updateDownwardFling(Resources res, SharedPreferences sharedPreferences) {

		// Downward fling falls back to "IGNORE".
		String defValue = BookViewPreferencesConstants.defaultDownwardFling;
		String value = sharedPreferences.getString("downward_fling", defValue);
		String[] values = res.getStringArray(R.array.navigation_controls_codes);
		String[] labels = res.getStringArray(R.array.navigation_controls);
		String label = mapStringInArrays(value, values, labels);
		mDownwardFling.setSummary(label);
	}	
	
	private void updateBrightnessControlTopEdge(Resources res, SharedPreferences sharedPreferences) {

		// Acts only when this edge is on: it unchecks the other three so at most one edge stays
		// on. Turning an edge off unchecks nothing and checks nothing, so all four may end up off.
		if (sharedPreferences.getBoolean("brightness_control_top_edge", BookViewPreferencesConstants.defaultBrightnessControlTopEdge)) {
			
			// setChecked saves the new value through the preference, which calls
			// onSharedPreferenceChanged again for that key; that handler reads false and stops.
			this.mBrightnessControlLeftEdge.setChecked(false);
			this.mBrightnessControlRightEdge.setChecked(false);
			this.mBrightnessControlBottomEdge.setChecked(false);
			
		}
	}

	private void updateBrightnessControlLeftEdge(Resources res, SharedPreferences sharedPreferences) {

		// Left edge on clears right, top and bottom; this edge is the one on by default, so a
		// fresh install starts with only it checked.
		if (sharedPreferences.getBoolean("brightness_control_left_edge", BookViewPreferencesConstants.defaultBrightnessControlLeftEdge)) {
			
			this.mBrightnessControlRightEdge.setChecked(false);
			this.mBrightnessControlTopEdge.setChecked(false);
			this.mBrightnessControlBottomEdge.setChecked(false);
			
		}
	}
	
	private void updateBrightnessControlRightEdge(Resources res, SharedPreferences sharedPreferences) {

		// Right edge on clears left, top and bottom, the same rule as the other edges.
		if (sharedPreferences.getBoolean("brightness_control_right_edge", BookViewPreferencesConstants.defaultBrightnessControlRightEdge)) {
			
			this.mBrightnessControlLeftEdge.setChecked(false);
			this.mBrightnessControlTopEdge.setChecked(false);
			this.mBrightnessControlBottomEdge.setChecked(false);
			
		}
	}	
	
	private void updateBrightnessControlBottomEdge(Resources res, SharedPreferences sharedPreferences) {

		// Bottom edge on clears left, right and top; it runs last in onCreate, so it wins only if
		// no earlier edge is on.
		if (sharedPreferences.getBoolean("brightness_control_bottom_edge", BookViewPreferencesConstants.defaultBrightnessControlBottomEdge)) {
			
			this.mBrightnessControlLeftEdge.setChecked(false);
			this.mBrightnessControlRightEdge.setChecked(false);			
			this.mBrightnessControlTopEdge.setChecked(false);
			
		}

	}

	/**
	 * Returns the label at the index where key is found in values,
	 * or key itself if it is not found.
	 */
	private static String mapStringInArrays(String key, String[] values, String[] labels) {
		// Starts as the key, so an empty values array or a key with no match gives back the stored
		// value unchanged.
		String result = key;
		int n = values.length;
		// Linear search where the first match wins if a code repeats; labels must have an entry at
		// every index of values. E.g. values {"a","b"}, labels {"A","B"}: key "b" gives "B", key
		// "c" gives "c".
		for (int i = 0; i < n; i++) {
			String s = values[i];
			if (s.equals(key)) {
				result = labels[i];
				break;
			}
		}
		return result;
	}

}
