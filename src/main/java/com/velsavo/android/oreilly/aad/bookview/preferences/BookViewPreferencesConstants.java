/*
 * Holds the fallback values the settings screen uses when a key has nothing stored, plus the three
 * navigation action codes that the tap and fling defaults point at.
 */
package com.velsavo.android.oreilly.aad.bookview.preferences;

/**
 * Only static constants; the private constructor stops instances being made.
 */
public class BookViewPreferencesConstants {

	public static final boolean defaultOpenLinksOnTap = false;

	/**
	 * Color defaults are "#RRGGBB" strings, matched as text against the color_codes resource array
	 * when the summaries are built.
	 */
	public static final String defaultDayFontColor = "#000000";

	public static final String defaultDayBackgroundColor = "#FFFFFF";

	public static final String defaultDayLinkColor = "#696969";

	public static final String defaultDayHighlightColor = "#6ADFF2";

	public static final String defaultNightFontColor = "#FFFFFF";

	public static final String defaultNightBackgroundColor = "#000000";

	public static final String defaultNightLinkColor = "#FFFFFF";

	public static final String defaultNightHighlightColor = "#006400";

	public static final boolean defaultUseNightTheme = false;

	public static final String defaultFontFamily = "georgia";

	public static final String defaultFontWeight = "normal";

	/**
	 * The numeric defaults are ints; the settings screen turns each into a string with
	 * String.valueOf before reading the stored string value.
	 */
	public static final int defaultLineHeight = 160;

	public static final int defaultVPadding = 5;

	public static final int defaultHPadding = 5;
	
	/**
	 * These three codes are the values tap and fling entries store; the navigation_controls_codes
	 * array must hold the same strings for their labels to show.
	 */
	public static final String NAVIGATION_CONTROLS_PREVIOUS_PAGE = "PREVIOUS_PAGE";
	
	public static final String NAVIGATION_CONTROLS_NEXT_PAGE = "NEXT_PAGE";
	
	public static final String NAVIGATION_CONTROLS_IGNORE = "IGNORE";

	public static final String defaultLeftTap = NAVIGATION_CONTROLS_PREVIOUS_PAGE;

	public static final String defaultRightTap = NAVIGATION_CONTROLS_NEXT_PAGE;

	public static final String defaultTopTap = NAVIGATION_CONTROLS_IGNORE;

	public static final String defaultBottomTap = NAVIGATION_CONTROLS_IGNORE;
	
	public static final boolean defaultTapSplitVertical = false;

	/**
	 * Fling defaults run opposite to the tap defaults: a left fling goes to the next page and a
	 * right fling to the previous one.
	 */
	public static final String defaultLeftFling = NAVIGATION_CONTROLS_NEXT_PAGE;

	public static final String defaultRightFling = NAVIGATION_CONTROLS_PREVIOUS_PAGE;	

	public static final String defaultUpwardFling = NAVIGATION_CONTROLS_IGNORE;

	public static final String defaultDownwardFling = NAVIGATION_CONTROLS_IGNORE;	
	
	public static final boolean defaultShowScrollBar = true;

	/**
	 * Exactly one edge, the left, defaults to true, which fits the rule in the settings screen
	 * that checking one edge unchecks the other three.
	 */
	public static final boolean defaultBrightnessControlTopEdge = false;

	public static final boolean defaultBrightnessControlLeftEdge = true;

	public static final boolean defaultBrightnessControlRightEdge = false;

	public static final boolean defaultBrightnessControlBottomEdge = false;
	
	public static final int defaultFontSize = 16;
	
	public static final int defaultScrollDuration = 750;
	
	public static final boolean defaultEnableVolumeKeysControl = true;
	
	/**
	 * Prohibits instantiation.
	 */
	private BookViewPreferencesConstants() {
		super();
	}
	
}
