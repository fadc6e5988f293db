/*
 * Renders a sample page that previews the reader's typography and colour settings. init copies
 * each setting from the default SharedPreferences into fields and registers the view as a
 * listener; setView then loads a bundled HTML asset, and when it finishes MyWebViewClient injects
 * JavaScript applying padding and font styles before updateColor applies colours. After that, each
 * preference change arrives in onSharedPreferenceChanged, which updates only the changed field and
 * patches just that style on the loaded page through a javascript: URL. Colours depend on both the
 * stored night-theme flag and the mode set by setMode, with the mode taking precedence.
 */
package com.velsavo.android.oreilly.aad.bookview.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velsavo.android.oreilly.aad.utilities.Debug;

public class PreviewWebView extends WebView implements SharedPreferences.OnSharedPreferenceChangeListener{
	final private static String TAG = "PreviewWebView";
	/**
	 * Gates only the log line in onPageFinished.
	 */
	final private static boolean LOCAL_LOGV = true;
	/**
	 * Values accepted by setMode; NORMAL_MODE leaves the colour choice to mUseNightTheme.
	 */
	final public static int NORMAL_MODE = 0;
	final public static int DAY_MODE= 1;
	final public static int NIGHT_MODE= 2;
	
	private int mMode = NORMAL_MODE;
	/**
	 * These colour defaults match the fallbacks init and the listener pass to getString, so the
	 * fields start equal to an unset preference.
	 */
	private String mDayFontColor = "#000000";
	private String mDayBackgroundColor = "#FFFFFF";
	private String mDayLinkColor = "#696969";
	private String mNightFontColor = "#FFFFFF";
	private String mNightBackgroundColor = "#000000";
	private String mNightLinkColor = "#FFFFFF";
	private boolean mUseNightTheme = false;
	
	/**
	 * Sizes and paddings are kept as ints; the page receives them as px, except line height, which
	 * becomes a percentage.
	 */
	private int mFontSize = BookViewPreferencesConstants.defaultFontSize;
	private int mLineHeight = BookViewPreferencesConstants.defaultLineHeight;
	private String mFontFamily = "georgia";
	private int mVPadding = BookViewPreferencesConstants.defaultVPadding;
	private int mHPadding = BookViewPreferencesConstants.defaultHPadding;
	private String mFontWeight = "normal";

	public PreviewWebView(Context context) {
		super(context);
		init(context);
	}

	public PreviewWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PreviewWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = this.getSettings();
		// Needed because every style change, including the initial one, is applied by loading
		// javascript: URLs into the page.
		webSettings.setJavaScriptEnabled(true);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		mDayFontColor = preferences.getString("day_theme_font_color", "#000000"); 
		mDayBackgroundColor = preferences.getString("day_theme_background_color", "#FFFFFF");
		mDayLinkColor = preferences.getString("day_theme_link_color", "#696969");
		mNightFontColor = preferences.getString("night_theme_font_color", "#FFFFFF");
		mNightBackgroundColor = preferences.getString("night_theme_background_color", "#000000");
		mNightLinkColor = preferences.getString("night_theme_link_color", "#FFFFFF");
		mUseNightTheme = preferences.getBoolean("use_night_theme", false);
		
		// The numeric settings are stored as strings, so each is read with a string default and
		// parsed, e.g. a stored "18" becomes mFontSize 18.
		mFontSize = Integer.valueOf(preferences.getString("font_size", String.valueOf(BookViewPreferencesConstants.defaultFontSize))); 
		mLineHeight = Integer.valueOf(preferences.getString("line_height", String.valueOf(BookViewPreferencesConstants.defaultLineHeight)));
		mFontFamily = preferences.getString("font_family", "georgia");
		mVPadding  = Integer.valueOf(preferences.getString("vpadding_size", String.valueOf(BookViewPreferencesConstants.defaultVPadding)));
		mHPadding  = Integer.valueOf(preferences.getString("hpadding_size", String.valueOf(BookViewPreferencesConstants.defaultHPadding)));
		mFontWeight = preferences.getString("font_weight", "normal");

		// From here on, changes to the default preferences reach onSharedPreferenceChanged on this
		// view.
		preferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Any other value is ignored and the previous mode stays, e.g. setMode(5) keeps NORMAL_MODE.
	 * The mode takes effect only at the next updateColor, which setView triggers via
	 * onPageFinished.
	 */
	public void setMode(int mode) {
		if (mode == NORMAL_MODE || mode == DAY_MODE || mode == NIGHT_MODE) {
			mMode = mode;
		}
	}
	
	public void setView() {
		// The client is installed before loadUrl so that its onPageFinished runs for this load and
		// styles the freshly loaded page.
		this.setWebViewClient(new MyWebViewClient());
		this.loadUrl("file:///android_asset/bookview_preferences_preview.html");
	}
	
	class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url){
			if (LOCAL_LOGV) Debug.log(TAG, "OnPageFinished() " + url);
			PreviewWebView.this.loadUrl(
					"javascript:(function() { " +
					"var mStyle = document.getElementsByTagName('body')[0].style;" +
					"mStyle.paddingLeft = " + mHPadding + "+ 'px';" +
					"mStyle.paddingRight = " + mHPadding + "+ 'px';" +
					"mStyle.paddingTop = " + mVPadding + "+ 'px';" +
					"mStyle.paddingBottom = " + mVPadding + "+ 'px';" +
					"document.getElementsByTagName('body')[0].style.fontSize = '" + mFontSize + "px';" +
					"document.getElementsByTagName('body')[0].style.lineHeight = '" + mLineHeight + "%';" +
					"document.getElementsByTagName('body')[0].style.fontWeight = '" + mFontWeight + "';" +
					"document.getElementsByTagName('body')[0].style.fontFamily = '" + mFontFamily + "';" +
					"})()");
			// Colours go in a second script so they follow the same mode-aware rules as later
			// colour changes.
			PreviewWebView.this.updateColor();
		}
	}
	
	/**
	 * Builds a complete script element that styles a page at window.onload, also zeroing the body
	 * margin. Unlike updateColor, its colour choice looks only at mUseNightTheme, not at mMode.
	 */
	public StringBuilder formatBookJavascriptStringBuilder() {
		Debug.log(TAG, "multiColumnStr()");

		String fontColor = (!this.mUseNightTheme? this.mDayFontColor : this.mNightFontColor);
		String backgroundColor = (!this.mUseNightTheme? this.mDayBackgroundColor : this.mNightBackgroundColor);
		String linkColor = (!this.mUseNightTheme? this.mDayLinkColor : this.mNightLinkColor);
	
		return new StringBuilder().append("<script type=\"text/javascript\">").append
  			   ("window.onload = (").append
  			   ("function multiColumn() { ").append
  			   ("var mBody = document.getElementsByTagName('body')[0];").append
  			   ("var mStyle = mBody.style;").append
  			   ("var hPadding =" + mHPadding + ";").append
  			   ("var vPadding =" + mVPadding + ";").append
			(setColorJavascriptStringBuilder(fontColor, backgroundColor, linkColor)).append
			("mStyle.fontSize = '").append(this.mFontSize).append("px';").append
			("mStyle.lineHeight ='").append(this.mLineHeight).append("%';").append
			("mStyle.fontFamily = '").append(this.mFontFamily).append("';").append
			("mStyle.margin = '0';").append
			(
				"mStyle.paddingTop = vPadding + 'px'; mStyle.paddingBottom = vPadding + 'px';" +
				"mStyle.paddingLeft = hPadding + 'px'; mStyle.paddingRight = hPadding + 'px';" +
				"}" +
				");" +
				"</script>");
	}
	
	/**
	 * Storing the value first means a later page reload through onPageFinished reapplies it; the
	 * loadUrl then patches the page already shown. The other typography setters below follow the
	 * same two steps.
	 */
	private void setHPadding(int v) {
		Debug.log(TAG, "setHPadding()v: " + v);
		this.mHPadding = v;
		loadUrl("javascript:(function() { " +
				"var mStyle = document.getElementsByTagName('body')[0].style;" +
				"mStyle.paddingLeft = " + v + "+ 'px';" +
				"mStyle.paddingRight = " + v + "+ 'px';" +
				"})()");
	}
	
	private void setVPadding(int v) {
		Debug.log(TAG, "setVPadding(): " + v);
		this.mVPadding = v;
		loadUrl("javascript:(function() { " +
				"var mStyle = document.getElementsByTagName('body')[0].style;" +
				"mStyle.paddingTop = " + v + "+ 'px';" +
				"mStyle.paddingBottom = " + v + "+ 'px';" +	
				"})()");
	}
	
	private void setFontSize(int v) {
		Debug.log(TAG, "setFontSize() " + v);
		this.mFontSize = v;
		loadUrl("javascript:(function() { " +
				"document.getElementsByTagName('body')[0].style.fontSize = '" + v + "px';" +
				"})()");
	}
	
	private void setLineHeight(int v) {
		Debug.log(TAG, "setLineHeight() " + v);
		this.mLineHeight = v;
		loadUrl("javascript:(function() { " +
				"document.getElementsByTagName('body')[0].style.lineHeight = '" + v + "%';" +
				"})()");
	}
	
	private void setFontWeight(String v) {
		Debug.log(TAG, "setFontWeight() " + v);
		this.mFontWeight = v;
		loadUrl("javascript:(function() { " +
				"document.getElementsByTagName('body')[0].style.fontWeight = '" + v + "';" +
				"})()");
	}
	
	private void setFontFamily(String v) {	
		Debug.log(TAG, "setFontFamily() " + v);
		this.mFontFamily = v;
		loadUrl("javascript:(function() { " +
				"document.getElementsByTagName('body')[0].style.fontFamily = '" + v + "';" +
				"})()");
	}
	
	/**
	 * Each colour setter stores its value and calls updateColor, which recomputes all three
	 * colours. Changing a colour of the theme not currently shown still runs the script, but the
	 * visible colours stay the same.
	 */
	private void setDayFontColor(String v) {
		Debug.log(TAG, "setDayFontColor() " + v);
		this.mDayFontColor = v;
		updateColor();
	}
	
	private void setDayBackgroundColor(String v) {
		Debug.log(TAG, "setDayBackgroundColor() " + v);
		this.mDayBackgroundColor = v;
		updateColor();
	}
	
	private void setDayLinkColor(String v) {
		Debug.log(TAG, "setDayLinkColor() " + v);
		this.mDayLinkColor = v;
		updateColor();
	}
	
	private void setNightFontColor(String v) {
		Debug.log(TAG, "setNightFontColor() " + v);
		this.mNightFontColor = v;
		updateColor();
	}
	
	private void setNightBackgroundColor(String v) {
		Debug.log(TAG, "setNightBackgroundColor() " + v);
		this.mNightBackgroundColor = v;
		updateColor();
	}
	
	private void setNightLinkColor(String v) {
		Debug.log(TAG, "setNightLinkColor() " + v);
		this.mNightLinkColor = v;
		updateColor();
	}
	
	private void setUseNightTheme(boolean v) {
		Debug.log(TAG, "setUseNightTheme()");
		this.mUseNightTheme = v;
		updateColor();
	}
	
	/**
	 * Picks the colour set in two passes: the night-theme preference gives a first choice, and a
	 * DAY_MODE or NIGHT_MODE from setMode overrides it. Example: mUseNightTheme true with mMode
	 * DAY_MODE yields the day colours; with NORMAL_MODE it yields the night colours.
	 */
	private void updateColor() {
		String fc;
		String bc;
		String lc;
		
		//Decide initial color based on settings
		if (mUseNightTheme) {
			fc = mNightFontColor;
			bc = mNightBackgroundColor;
			lc = mNightLinkColor;
		} else {
			fc = mDayFontColor;
			bc = mDayBackgroundColor;
			lc = mDayLinkColor;
		}
		
		//Decide final color based on manual theme choice
		if (mMode == NIGHT_MODE){
			fc = mNightFontColor;
			bc = mNightBackgroundColor;
			lc = mNightLinkColor;
		} else if (mMode == DAY_MODE){
			fc = mDayFontColor;
			bc = mDayBackgroundColor;
			lc = mDayLinkColor;
		}
		
		// Wrapping the snippet in an immediately invoked function keeps its links and i variables
		// out of the page's global scope.
		loadUrl("javascript:(function() { "  + PreviewWebView.setColorJavascriptStringBuilder(fc, bc, lc) + "})()");
	}
	
	//Colour change function
	private final static StringBuilder setColorJavascriptStringBuilder(String fontColor, String backgroundColor, String linkColor) {
		// Returns bare statements with no function wrapper, so a caller either wraps them
		// (updateColor) or places them inside its own function
		// (formatBookJavascriptStringBuilder). Every anchor element gets the link colour, and the
		// body gets the text and background colours.
		return new StringBuilder().append
				("document.getElementsByTagName('body')[0].style.color = '").append(fontColor).append("';").append
				("document.getElementsByTagName('body')[0].style.backgroundColor = '").append(backgroundColor).append("';").append
				("var links = document.getElementsByTagName('a');").append
				("for (var i = 0; i < links.length; i++) {").append
				("\tlinks[i].style.color = '").append(linkColor).append("';").append
				("}");
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Called for any key in the default preferences; keys not listed below are ignored. Each
		// branch re-reads the value with the same default init used and calls the setter only when
		// it differs from the stored field, so unchanged values trigger no script.
		Debug.log(TAG, "onSharedPreferenceChanged() " + key);
		if (key.equals("day_theme_font_color")) {
			String fontColor = sharedPreferences.getString("day_theme_font_color", "#000000"); 
			if (!fontColor.equals(mDayFontColor))
				setDayFontColor(fontColor);
		} else if (key.equals("day_theme_background_color")){
			String bgColor = sharedPreferences.getString("day_theme_background_color", "#FFFFFF");
			if (!bgColor.equals(mDayBackgroundColor))
				setDayBackgroundColor(bgColor);
		} else if (key.equals("day_theme_link_color")){
			String linkColor = sharedPreferences.getString("day_theme_link_color", "#696969");
			if (!linkColor.equals(mDayLinkColor))
				setDayLinkColor(linkColor);
		} else if (key.equals("night_theme_font_color")){
			String fontColor = sharedPreferences.getString("night_theme_font_color", "#FFFFFF");
			if (!fontColor.equals(mNightFontColor))
				setNightFontColor(fontColor);
		} else if (key.equals("night_theme_background_color")){
			String bgColor = sharedPreferences.getString("night_theme_background_color", "#000000");
			if (!bgColor.equals(mNightBackgroundColor))
				setNightBackgroundColor(bgColor);
		} else if (key.equals("night_theme_link_color")) {
			String linkColor = sharedPreferences.getString("night_theme_link_color", "#FFFFFF");
			if (!linkColor.equals(mNightLinkColor))
				setNightLinkColor(linkColor);
		} else if (key.equals("use_night_theme")) {
			boolean night = sharedPreferences.getBoolean("use_night_theme", false);
			// True exactly when the new flag differs from the current one.
			if (night == !mUseNightTheme)
				setUseNightTheme(night);
		} else if (key.equals("font_size")){
			// Numeric settings are compared after parsing, so a stored "16" matches an mFontSize
			// of 16.
			int v = Integer.valueOf(sharedPreferences.getString("font_size", String.valueOf(BookViewPreferencesConstants.defaultFontSize)));
			if (v != mFontSize)
				setFontSize(v);
		} else if (key.equals("font_family")) {
			String v = sharedPreferences.getString("font_family", "georgia");
			if (!v.equals(mFontFamily))
				setFontFamily(v);
		} else if (key.equals("line_height")) {
			int v = Integer.valueOf(sharedPreferences.getString("line_height", String.valueOf(BookViewPreferencesConstants.defaultLineHeight)));
			if (v != mLineHeight)
				setLineHeight(v);
		} else if (key.equals("vpadding_size")) {
			int v = Integer.valueOf(sharedPreferences.getString("vpadding_size", String.valueOf(BookViewPreferencesConstants.defaultVPadding)));
			if (v != mVPadding)
				setVPadding(v);
		} else if (key.equals("hpadding_size")) {
			int v = Integer.valueOf(sharedPreferences.getString("hpadding_size", String.valueOf(BookViewPreferencesConstants.defaultHPadding)));
			if (v != mHPadding)
				setHPadding(v);
		} else if (key.equals("font_weight")) {
			String v = sharedPreferences.getString("font_weight", "normal");
			if (!v.equals(mFontWeight))
				setFontWeight(v);
		}

	}
}
