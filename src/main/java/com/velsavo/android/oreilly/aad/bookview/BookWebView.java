/*
 * Shows one book chapter as horizontal, screen-wide pages. Loading inserts a script before </head>
 * that styles the body from the fields below, lays it out in page-wide CSS columns, counts the
 * pages and reports them through the "callback" bridge; loadCompleted then posts to the UI thread
 * to jump to the start page and unlock touch. Every page turn goes through scrollToPage and
 * mScroller, which computeScroll steps, and going past either end asks the BookWebViewInterface
 * for another chapter. Color preference changes restyle the loaded page at once through
 * javascript: URLs, while font and padding values apply only when the next chapter's script is
 * built.
 */
package com.velsavo.android.oreilly.aad.bookview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Scroller;

import com.velsavo.android.oreilly.aad.bookview.preferences.BookViewPreferencesConstants;
import com.velsavo.android.oreilly.aad.provider.FileSystem;
import com.velsavo.android.oreilly.aad.utilities.BookInfo;
import com.velsavo.android.oreilly.aad.utilities.Debug;
import com.velsavo.android.oreilly.aad.utilities.IOUtilities;
import com.velsavo.android.oreilly.aad.utilities.LibraryIOUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// TODO how to invalidate webview ? Force some resize ?
public class BookWebView extends WebView implements SharedPreferences.OnSharedPreferenceChangeListener, GestureDetector.OnGestureListener {

    private static final String TAG = "BookWebView";
    private static final boolean LOCAL_LOGV = true;
    /**
     * Width in pixels of the strips along the enabled screen edges. Drags inside these strips
     * change brightness in onScroll, and flings that start and end inside them are not page turns.
     */
    private static final int BRIGTHNESS_ADJUSTMENT_AREA_WIDTH = 50;
    /**
     * A fling must be faster than this along its dominant axis, in either direction, to turn a
     * page; a velocity of exactly 200 is ignored.
     */
    private static final int VELOCITY_TRESHHOLD = 200;
    /**
     * Used in three places: as the CSS class of every search match span, as the prefix of each
     * span's numbered id, and as the selector that clearSearchResults and updateSearchColor look
     * for among the page's stylesheet rules.
     */
    private static final String MATCH_ID = "velsavo_match";

    private Context mContext;
    /**
     * Set only by loadCompleted from the pagination script, so it stays 0 until the first chapter
     * has reported its page count.
     */
    private int mTotalPages = 0;
    /**
     * 1-based index of the page shown. scrollToPage sets it to the target page when an animation
     * starts, not when it ends.
     */
    private int mCurrentPage = 0;
    private GestureDetector mGestureDetector; // TODO: use a custom GestureDetector implementation to detect swipe and calculate velocity
    private Scroller mScroller;
    /**
     * Fraction of the chapter, from 0 to 1, at which to open it. loadChapter stores the caller's
     * value and loadCompleted replaces it with the value the script computed, which differs when a
     * fragment id was given.
     */
    private float mStartScrollOffset = 0f;
    /**
     * False from the start of each chapter load until the posted part of loadCompleted runs. While
     * false, touch input is swallowed and getCurrentPosition returns mStartScrollOffset instead of
     * a page-based value.
     */
    private boolean mLoadChapterCompleted = false;
    /**
     * May stay null, for example with the one- and two-argument constructors; every call through
     * it checks for null first.
     */
    private BookWebViewInterface mChapterNavigator = null; 
    /**
     * Created on the thread that builds the view. loadCompleted is called on a WebView bridge
     * thread and uses this handler to move the scroll work back here.
     */
    private Handler mHandler = new Handler();
    private WebSettings mWebSettings;
    // General formating
    private String mDayFontColor        = "#000000";
    /**
     * Color values are inserted as they are into CSS and JavaScript strings, so they must already
     * be valid CSS color text such as a hex code.
     */
    private String mDayBackgroundColor  = "#FFFFFF";
    private String mDayLinkColor        = "#696969";
    private String mDayHighlightColor = "#6ADFF2";
    private String mNightFontColor        = "#FFFFFF";
    private String mNightBackgroundColor  = "#000000";
    private String mNightLinkColor        = "#FFFFFF";
    private String mNightHighlightColor = "#006400";
    /**
     * Chooses which of the day or night color sets the page, link and search highlight colors come
     * from.
     */
    private boolean mUseNightTheme = false;
    /**
     * Font size, line height, font family, paddings and weight are read only by
     * formatBookJavascriptStringBuilder, so changing them does not alter an already loaded
     * chapter.
     */
    private int mFontSize   = BookViewPreferencesConstants.defaultFontSize;
    private int mLineHeight = BookViewPreferencesConstants.defaultLineHeight;
    private String mFontFamily = "georgia";
    private int mVPadding = BookViewPreferencesConstants.defaultVPadding;
    private int mHPadding = BookViewPreferencesConstants.defaultHPadding;
    private String mFontWeight = "normal";
    /**
     * When true, computeScroll lets the WebView's own scrolling run and then snaps the result to a
     * page boundary.
     */
    private boolean mIsSearching;
    // Behavior
    private boolean mBrightnessControlLeftEdge       = true;
    /**
     * Each tap and fling action is compared only with "NEXT_PAGE" and "PREVIOUS_PAGE"; any other
     * value, such as "IGNORE", makes that gesture do nothing.
     */
    private boolean mBrightnessControlRightEdge      = false;
    private boolean mBrightnessControlTopEdge        = false;
    private boolean mBrightnessControlBottomEdge     = false;
    private boolean mTapSplitVertical                = false;
    private String  mLeftTap                           = "PREVIOUS_PAGE";
    private String  mRightTap                          = "NEXT_PAGE";
    private String  mTopTap                          = "IGNORE";
    private String  mBottomTap                          = "IGNORE";
    private String  mLeftFling                           = "NEXT_PAGE";
    private String  mRightFling                          = "PREVIOUS_PAGE";
    private String  mUpwardFling                          = "IGNORE";
    private String  mDownwardFling                          = "IGNORE";
    private boolean mShowScrollBar = true;
    private int     mScrollDuration = BookViewPreferencesConstants.defaultScrollDuration;
    private boolean mEnableVolumeKeysControl = true;
    private boolean mOpenLinksOnTap = false;
    /**
     * Last scroll X seen while snapping during a search, or -1 before the first one. computeScroll
     * uses it to tell which way the WebView is moving.
     */
    private int mPreviousPostX = -1;

    /**
     * Builds the view with no navigator; set one later through setBookWebViewInterface.
     */
    public BookWebView(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Used when the view is inflated from layout XML. The navigator starts as null here too.
     */
    public BookWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, null);
    }

    /**
     * Builds the view and sets the navigator in one step.
     */
    public BookWebView(Context context, BookWebViewInterface bookViewWrapper) {
        super(context);
        init(context, bookViewWrapper);
    }

    public void setBookWebViewInterface(BookWebViewInterface bookViewWrapper) {
        mChapterNavigator = bookViewWrapper;
    }

    /**
     * The settings, bridge and clients must be in place before any chapter is loaded, because the
     * injected script calls window.callback and the clients control visibility while pages load.
     */
    private void init(Context context, BookWebViewInterface chapterNavigator) {
        Debug.log(TAG, "BookWebView");
        // A transparent view background lets the body background color set by the injected script
        // decide what the reader sees.
        setBackgroundColor(Color.TRANSPARENT);
        mContext = context;

        // Scroller used to animate transitions between page
        mScroller = new Scroller(context);

        // Configure webview
        mWebSettings = getSettings();
        // JavaScript is required: the pagination script, the color updates and the search
        // highlight updates all run as page JavaScript.
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setLoadsImagesAutomatically(true);
        // Images from the network are not fetched, while images from local or asset URLs still
        // load automatically.
        mWebSettings.setBlockNetworkImage(true);
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        mGestureDetector = new GestureDetector(this);
        setBookWebViewInterface(chapterNavigator);

        // The name "callback" must match window.callback in the pagination script, or
        // loadCompleted is never reached and touch input stays locked.
        addJavascriptInterface(new JavaScriptCallbackInterface(), "callback");

        // Load preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The defaults here must match those in onSharedPreferenceChanged, or a key that is
        // removed and re-read would look like a change.
        mDayFontColor = sharedPreferences.getString("day_theme_font_color", "#000000");
        mDayBackgroundColor = sharedPreferences.getString("day_theme_background_color", "#FFFFFF");
        mDayLinkColor = sharedPreferences.getString("day_theme_link_color", "#696969");
        mDayHighlightColor = sharedPreferences.getString("day_theme_highlight_color", "#6ADFF2");
        mNightFontColor = sharedPreferences.getString("night_theme_font_color", "#FFFFFF");
        mNightBackgroundColor = sharedPreferences.getString("night_theme_background_color", "#000000");
        mNightLinkColor = sharedPreferences.getString("night_theme_link_color", "#FFFFFF");
        mNightHighlightColor = sharedPreferences.getString("night_theme_highlight_color", "#006400");
        mUseNightTheme = sharedPreferences.getBoolean("use_night_theme", false);
        // Numeric settings are stored as strings and parsed here, so a stored value that is not an
        // integer makes Integer.valueOf throw NumberFormatException.
        mFontSize = Integer.valueOf(sharedPreferences.getString("font_size", String.valueOf(BookViewPreferencesConstants.defaultFontSize)));
        mLineHeight = Integer.valueOf(sharedPreferences.getString("line_height", String.valueOf(BookViewPreferencesConstants.defaultLineHeight)));
        mFontFamily = sharedPreferences.getString("font_family", "georgia");
        mVPadding = Integer.valueOf(sharedPreferences.getString("vpadding_size", String.valueOf(BookViewPreferencesConstants.defaultVPadding)));
        mHPadding = Integer.valueOf(sharedPreferences.getString("hpadding_size", String.valueOf(BookViewPreferencesConstants.defaultHPadding)));
        mFontWeight = sharedPreferences.getString("font_weight", "normal");

        mBrightnessControlLeftEdge = sharedPreferences.getBoolean("brightness_control_left_edge", true);
        mBrightnessControlRightEdge = sharedPreferences.getBoolean("brightness_control_right_edge", false);
        mBrightnessControlTopEdge = sharedPreferences.getBoolean("brightness_control_top_edge", false);
        mBrightnessControlBottomEdge = sharedPreferences.getBoolean("brightness_control_bottom_edge", false);
        mTapSplitVertical = sharedPreferences.getBoolean("tap_split_vertical", false);
        mLeftTap = sharedPreferences.getString("left_tap", "PREVIOUS_PAGE");
        mRightTap = sharedPreferences.getString("right_tap", "NEXT_PAGE");
        mTopTap = sharedPreferences.getString("top_tap", "IGNORE");
        mBottomTap = sharedPreferences.getString("bottom_tap", "IGNORE");
        mLeftFling = sharedPreferences.getString("left_fling", "NEXT_PAGE");
        mRightFling = sharedPreferences.getString("right_fling", "PREVIOUS_PAGE");
        mUpwardFling = sharedPreferences.getString("upward_fling", "IGNORE");
        mDownwardFling = sharedPreferences.getString("downward_fling", "IGNORE");
        mShowScrollBar = sharedPreferences.getBoolean("show_scroll_bar", true);
        mEnableVolumeKeysControl = sharedPreferences.getBoolean("enable_volume_key_control", true);
        mOpenLinksOnTap = sharedPreferences.getBoolean("open_links_on_tap", false);
        mScrollDuration = Integer.valueOf(sharedPreferences.getString("scroll_duration", String.valueOf(BookViewPreferencesConstants.defaultScrollDuration)));

        // Listen for preference changes
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // enables scrollbars
        setVerticalScrollBarEnabled(false);
        // Only the horizontal scroll bar can be shown, since pages are laid out side by side and
        // the body is set to one screen in height.
        setHorizontalScrollBarEnabled(mShowScrollBar);

        setWebChromeClient(new WebChromeClient(){
            // The pagination script reports its steps through alert(). Each one is logged and
            // confirmed at once, and returning true stops the WebView from showing a dialog, so
            // the script never waits on the reader.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Debug.log(TAG, "JAVASCRIPT: " + message);
                result.confirm();
                return true;
            }
        });

        // Set web view client
        setWebViewClient(new WebViewClient() {

            // onLoadResource only notifies of a load, so the two branches differ only in what they
            // log.
            @Override
            public void onLoadResource(WebView view, String url) {
                Debug.log(TAG, "OnLoadResource() " + url);
                if(!url.endsWith(".css")) {
                    super.onLoadResource(view, url);                    
                }
                else {
                    Debug.log(TAG, "OnLoadResource() css");
                }

            }

            // Returning true keeps every link out of this WebView; the navigator receives the URL
            // and decides what to open.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Debug.log(TAG, "shouldOverrideUrlLoading() " + url);
                if(mChapterNavigator != null) { 
                    mChapterNavigator.onOpenLink(url); // TODO: check if this is useful
                }
                return true; // don't load url in this webview
            }

            // The view is hidden while a page loads and shown again in onPageFinished, so the
            // unstyled, unpaged body is not drawn.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Debug.log(TAG, "onPageStarted() " + url);
                setVisibility(View.INVISIBLE);
                if(mChapterNavigator != null) {
                    mChapterNavigator.onPageStarted();
                }
                super.onPageStarted(view, url, favicon);
            }            

            @Override
            public void onPageFinished(WebView view, String url) {
                Debug.log(TAG, "OnPageFinished() " + url);
                // A URL with a #fragment is taken as a link inside the book, and the navigator is
                // told about it as if it had been tapped.
                Uri tmpUri = Uri.parse(url);

                // if there is a fragment id, we are displaying an internal book document
                if(tmpUri.getFragment() != null) {
                    if(mChapterNavigator != null) { 
                        mChapterNavigator.onOpenLink(url); // TODO: check if this is useful
                    }
                }
                setVisibility(View.VISIBLE);
                if(mChapterNavigator != null) {
                    mChapterNavigator.onPageFinished();
                }
            }
        });
    }

    /**
     * Loads the URL as it is, without the pagination script, so nothing here calls loadCompleted
     * and mLoadChapterCompleted stays false.
     */
    @Deprecated
    public void loadChapter(String url, float startPosition) {
        mLoadChapterCompleted = false;
        mStartScrollOffset = startPosition;
        loadUrl(url);
    }

    /**
     * Loads a chapter with search matches highlighted. The highlight style goes in before </head>,
     * every match is wrapped in a numbered span, and then the pagination script is added by the
     * other loadChapter. data is changed in place and must contain a lowercase "</head>". For
     * example, matchIndex 3 sets the fragment to MATCH_ID followed by 3, the id of the fourth
     * match, so the page opens at that match; -1 keeps the caller's fragmentId.
     */
    public void loadChapterSearch(String url, StringBuilder data, String mimeType, String encoding, String history, String fragmentId, float startPosition, int width, int height, int matchIndex, String searchString) {
        // The closing tag is put back after the style block, so the style ends up as the last
        // element of the head.
        String searchCss = getSearchCssStringBuilder().append("</head>").toString();
        int offset = data.indexOf("</head>");
        StringBuilder newDocument = data.replace(offset, offset + "</head>".length(), searchCss);
        // formatSearchResults copies the head unchanged, so the style block just added cannot be
        // wrapped as a match.
        newDocument = formatSearchResults(newDocument, searchString);
        if(matchIndex != -1)
            fragmentId = MATCH_ID + matchIndex;
        // The match id becomes the fragment target, and the pagination script turns that element's
        // vertical offset into a start page.
        loadChapter(url, newDocument, mimeType, encoding, history, fragmentId, startPosition, width, height);
    }

    /**
     * Removes the highlight without reloading. The script walks every stylesheet rule and deletes
     * the first one whose selector is the MATCH_ID class, then returns. The spans stay in the
     * document but no longer get a background or border.
     */
    public void clearSearchResults() {
        String deleteSearchCss =  new StringBuilder()
                .append("javascript:(function() {")
                .append("var length = document.styleSheets.length;")
                .append("for(var j=0; j<length; j++) {")
                .append("var size = document.styleSheets[j].cssRules.length;")
                .append("for(var i=0; i<size; i++) {")
                .append("if(document.styleSheets[j].cssRules[i].selectorText == '.")
                        .append(MATCH_ID)
                        .append("') {")
                .append("document.styleSheets[j].deleteRule(i);")
                .append("return;")
                .append("}")
                .append("}")
                .append("}")
                .append("})()")
                .toString();

        loadUrl(deleteSearchCss);
    }

    /**
     * Builds the style block for the highlight class from the active theme's highlight color. The
     * border uses the same color, so each match looks like a filled box with round corners.
     */
    private StringBuilder getSearchCssStringBuilder() {
        String backgroundColor;
        if(!mUseNightTheme) {
            backgroundColor = mDayHighlightColor;
        }
        else {
            backgroundColor = mNightHighlightColor;
        }
        String borderColor = backgroundColor; // TODO adjust colors

        StringBuilder searchCss = new StringBuilder()
        .append("<style type='text/css'>")
        .append(".").append(MATCH_ID)
        .append(" { background-color:" + backgroundColor + "; border: 0.125em solid " + borderColor + "; -webkit-border-radius:0.5em;}")
        .append("</style>");

        return searchCss;
    }

    /**
     * Changes the existing highlight rule in place, through a javascript: URL, to the active
     * theme's highlight color. If clearSearchResults has already removed the rule, no selector
     * matches and the page stays as it is.
     */
    private void updateSearchColor() {
        String backgroundColor;
        if(!mUseNightTheme) {
            backgroundColor = mDayHighlightColor;
        }
        else {
            backgroundColor = mNightHighlightColor;
        }
        String borderColor = backgroundColor; // TODO adjust colors?

        String backgroundColorChange = new StringBuilder()
            .append("document.styleSheets[j].cssRules[i].style.backgroundColor=")
            .append("'").append(backgroundColor).append("';").toString();

        String borderColorChange = new StringBuilder()
            .append("document.styleSheets[j].cssRules[i].style.borderColor=")
            .append("'").append(borderColor).append("';").toString(); 

        // Same loop as in clearSearchResults: it stops at the first matching rule and sets its
        // background and border colors there.
        String updateSearchColor =  new StringBuilder()
                .append("javascript:(function() {")
                .append("var length = document.styleSheets.length;")
                .append("for(var j=0; j<length; j++) {")
                .append("var size = document.styleSheets[j].cssRules.length;")
                .append("for(var i=0; i<size; i++) {")
                .append("if(document.styleSheets[j].cssRules[i].selectorText == '.")
                        .append(MATCH_ID)
                        .append("') {")
                .append(backgroundColorChange)
                .append(borderColorChange)
                .append("return;")
                .append("}")
                .append("}")
                .append("}")
                .append("})()")
                .toString();

        loadUrl(updateSearchColor);
    }

    /**
     * Wraps every case-insensitive match of searchString in the document body in a span with a
     * numbered id and the MATCH_ID class. Text between tags is gathered, then searched when the
     * next '<' arrives; tag text is copied unchanged, so matches inside tag names or attributes
     * are never wrapped. A term split by a tag, such as "ca<b>t</b>", is not found. Example:
     * "<p>Cat cat</p>" with "cat" gives "<p>", then a span with id index 0 around "Cat", a space,
     * a span with index 1 around "cat", and "</p>".
     */
    private StringBuilder formatSearchResults(CharSequence data, String searchString) {
        StringBuffer out = new StringBuffer();
        // Extract the head of the document and append it
        Pattern p = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(data);
        // Unlike the indexOf calls in loadChapter, this search ignores case. Without a </head> the
        // whole input is treated as body.
        if(m.find()) {
            out.append(data.subSequence(0, m.end()));

            //Extract remaining data
            data = data.subSequence(m.end(), data.length());
        }
        
        // Tag search results
        p = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
        StringBuilder text = new StringBuilder();
        char[] temp = new char[1];
        // Numbers the matches across the whole document, counting from 0, which is what matchIndex
        // in loadChapterSearch refers to.
        int tagIndex = 0;
        // True from a '<' up to the next '>', while characters are copied without being searched.
        boolean tagOpen = false;
        for(int i=0, size = data.length(); i<size; i++) {
            temp[0] = data.charAt(i);
            String t = new String(temp);
            if(!tagOpen) {                
                if(temp[0] == '<') {
                    // Searches only the text gathered since the last tag closed.
                    m = p.matcher(text);
                    if(m.find()) {
                        do {
                            // The span keeps the matched text as written in the document, so "Cat"
                            // stays "Cat" when searching for "cat".
                            String replacementText = "<span id=\""+MATCH_ID + tagIndex +"\" class=\""+ MATCH_ID + "\">"
                                +text.substring(m.start(), m.end()) + "</span>"; // <span id="velsavo_match1" class="velsavo_match">replacement</span>
                            // quoteReplacement keeps '$' and '\' in the matched text from being
                            // read as group references by appendReplacement.
                            m.appendReplacement(out, Matcher.quoteReplacement(replacementText)); // TODO improve performance?
                            tagIndex++;
                        } while(m.find());
                        // appendTail copies the text after the last match in this run.
                        m.appendTail(out);
                    }
                    else {
                        out.append(text);
                    }

                    // Cleared so the next text run between tags is searched on its own.
                    text.setLength(0);
                    out.append(t);
                    tagOpen = true;
                }
                else {
                    // append character to the text to search
                    text.append(temp);
                }
            }
            else {
                out.append(t);
                if(temp[0] == '>')
                    tagOpen = false;
            }
        }
        
        Debug.log(TAG, "formatSearchResults() " + out);
        // Returned as a new StringBuilder, so loadChapterSearch's later replace works on this
        // copy, not on data.
        return new StringBuilder(out);
    }    
    
    /**
     * Inserts the pagination script just before </head> and loads the result. formatedChapter is
     * changed in place and must contain a lowercase "</head>". Passing url as the base URL makes
     * relative links, images and stylesheets in the chapter resolve against it. Touch input stays
     * locked until the script calls back through loadCompleted.
     */
    public void loadChapter(String url, StringBuilder formatedChapter, String mimeType, String encoding, String history, String fragmentId, float startPosition, int width, int height) {
        Debug.log(TAG, "loadChapter() " + url + " " + startPosition);
        Debug.log(TAG, "loadChapter() " + formatedChapter);

        // Reset before loading so touches are ignored and getCurrentPosition reports startPosition
        // until the new chapter has been counted.
        mLoadChapterCompleted = false;
        mStartScrollOffset = startPosition;

        StringBuilder javascriptPagination = formatBookJavascriptStringBuilder(width, height, fragmentId, startPosition);
        int offset = formatedChapter.indexOf("</head>");
        StringBuilder newDocument = formatedChapter.replace(offset, offset + "</head>".length(), javascriptPagination.append("</head>").toString());

        Debug.log(TAG, "loadChapter()2 " + newDocument);
        loadDataWithBaseURL(url, newDocument.toString(), mimeType, encoding, history);
    }

    /**
     * Builds a style link from BookInfo and a script that runs on window.onload. The script
     * applies the active theme's colors, the font and padding settings, lays the body out in
     * columns one screen wide, counts the pages, works out the start position and passes both to
     * window.callback.loadCompleted. screenWidth and screenHeight should be the view's size in the
     * same units as getWidth, since scrollToPage moves by getWidth per page.
     */
    public StringBuilder formatBookJavascriptStringBuilder(int screenWidth, int screenHeight, String fragmentId, float startPosition) {
        Debug.log(TAG, "formatBookJavascriptStringBuilder()");
        // The day or night choice is made when the script is built; a later theme switch changes
        // colors through updateColor.
        String fontColor;
        if(!mUseNightTheme) {
            fontColor = mDayFontColor;
        }
        else {
            fontColor = mNightFontColor;
        }
        String backgroundColor;
        if(!mUseNightTheme) {
            backgroundColor = mDayBackgroundColor;
        }
        else {
            backgroundColor = mNightBackgroundColor;
        }
        String linkColor;
        if(!mUseNightTheme) {
            linkColor = mDayLinkColor;
        }
        else {
            linkColor = mNightLinkColor;
        }

        // Each column is screenWidth minus twice hPadding wide and the gap is twice hPadding, so
        // one column plus one gap is exactly screenWidth and page p starts at scrollX
        // (p-1)*screenWidth. The body height is limited to the screen, so the text flows sideways
        // into more columns. Example: screenWidth 480, hPadding 10 and a measured scrollWidth of
        // 1500 give ceil(3.125) = 4 pages, and the body width is set to 4*480-20 = 1900px, or
        // 1920px with its padding.
        StringBuilder javascriptRewrite = new StringBuilder()
        .append(BookInfo.getCssStringBuilder())
        .append("<script type=\"text/javascript\">")
        .append("window.onload = (")
        .append("function multiColumn() { ")
        .append("screenWidth = ").append(screenWidth).append(";")
        .append("screenHeight = ").append(screenHeight).append(";")
        .append("fragmentId = ").append("'").append(escapeJavascriptString(String.valueOf(fragmentId))).append("'").append(";")
        .append("startPosition = ").append(startPosition).append(";")
        .append("var mBody = document.getElementsByTagName('body')[0];")
        .append("var mStyle = mBody.style;")
        .append("var hPadding =").append(mHPadding).append(";")
        .append("var vPadding =").append(mVPadding).append(";")
        .append(setColorJavascriptStringBuilder(fontColor, backgroundColor, linkColor))
        .append("mStyle.fontSize = '").append(mFontSize).append("px';")
        .append("mStyle.lineHeight ='").append(mLineHeight).append("%';")
        .append("mStyle.fontFamily = '").append(mFontFamily).append("';")
        .append("mStyle.fontWeight = '").append(mFontWeight).append("';")
        .append("mStyle.margin = '0';") // TODO remove from here?
        .append("mStyle.paddingTop = vPadding + 'px'; mStyle.paddingBottom = vPadding + 'px';")
        .append("mStyle.paddingLeft = hPadding + 'px'; mStyle.paddingRight = hPadding + 'px';")
        .append("mStyle.wordWrap = 'break-word';") // TODO remove from here?
        .append("var columnGap = 2*hPadding;")
        .append("mStyle.WebkitColumnWidth = (screenWidth-columnGap)+'px';") 
        .append("mStyle.WebkitColumnGap = columnGap +'px';")  
        .append("if(mBody.offsetHeight > screenHeight-2*vPadding) {") 
        .append("\tmStyle.width = 2*screenWidth-2*hPadding+'px';") 
        .append("}") 
        .append("else {") 
        .append("\tmStyle.width = (screenWidth-2*hPadding)+'px';") 
        .append("}") 
        .append("alert('middle, width: ' + mStyle.width);")
        .append("mStyle.height = screenHeight-2*vPadding+'px';")
        .append("alert('middle, height: ' + mStyle.height);")
        .append("var imgs = document.getElementsByTagName('img');")
        .append("for( var i = 0, img; img = imgs[i]; i++ ) {")
        .append("\t\timg.style.maxWidth = (screenWidth-2*hPadding)+'px';")
        .append("\t\timg.style.maxHeight = screenHeight-2*vPadding+'px';")
        .append("\t\timg.style.WebkitColumnBreakInside = 'avoid-column';")
        .append("}")
        .append("var scrollWidth = mBody.scrollWidth;")
        .append("var pageCount = 0;")
        .append("if(scrollWidth > screenWidth) {pageCount = Math.ceil(scrollWidth / screenWidth);}")
        .append("else {pageCount = 1;}")
        .append("alert('pageCount ' + pageCount + ' scrollWidth ' + scrollWidth);")
        .append("mStyle.width = (pageCount*screenWidth-2*hPadding)+'px';")
        .append("alert('middle, width: ' + mStyle.width);")
        .append("var position = startPosition;")
        .append("alert('position ' + position);")
        .append("if(fragmentId != 'null') {")
        .append("\talert('fragmentId provided ' + fragmentId);")
        .append("\tvar tmp = document.getElementById(fragmentId);")
        .append("\tvar yPosition = 0;")
        .append("\tdo {")
        .append("\t\talert('offsetTop ' + tmp.offsetTop);")
        .append("\t\tyPosition += tmp.offsetTop;") // TODO what if the fragment is near the bottom of the screen ?
        .append("\t\talert('yPosition ' + yPosition);")
        .append("\t} while(tmp = tmp.offsetParent);")
        .append("\talert('yPosition ' + yPosition);")
        .append("\talert('screenheight ' + (screenHeight-2*vPadding));")
        .append(" \tvar startPage = Math.ceil(yPosition / (screenHeight-2*vPadding-") .append(mFontSize) .append("/2));")
        .append(" \talert('startPage ' + startPage);")
        .append(" \talert('pageCount ' + pageCount);")
        .append(" \talert('startPage/pageCount ' + startPage/pageCount);")
        .append(" \tposition = startPage / pageCount;") // FIXME fails if starpage > pageCount
        .append("\talert('position ' + position);")
        .append("}")
        .append("alert('pagination complete');")
        .append("window.callback.loadCompleted(pageCount, position);")
        .append("}")
        .append(");")
        .append("</script>");

        // Every value except fragmentId is inserted into the script without escaping, so colors
        // and font names must not contain quote characters.
        return javascriptRewrite;
    }

    private static String escapeJavascriptString(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for(int i = 0, size = value.length(); i < size; i++) {
            char c = value.charAt(i);
            if(c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                escaped.append("\\u");
                for(int j = hex.length(); j < 4; j++) {
                    escaped.append('0');
                }
                escaped.append(hex);
            }
            else {
                escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Builds the color statements without a function wrapper, so the same text can go both into
     * the onload script and into updateColor's javascript: URL. It sets the body text and
     * background, restyles some classed spans and sets the color of every link.
     */
    private static final StringBuilder setColorJavascriptStringBuilder(String fontColor, String backgroundColor, String linkColor) {
        StringBuilder setColorJavascriptStringBuilder  = new StringBuilder()
        .append("document.getElementsByTagName('body')[0].style.color = '").append(fontColor).append("';")
        .append("document.getElementsByTagName('body')[0].style.backgroundColor = '").append(backgroundColor).append("';")
        .append(setFeedbooksColorJavascriptStringBuilder(fontColor, backgroundColor))
        .append("var links = document.getElementsByTagName('a');")
        .append("for( var i = 0, link; link = links[i]; i++ ) {")
        .append("\t\tlink.style.color = '").append(linkColor).append("';")
        .append("}");

        return setColorJavascriptStringBuilder;
    }

    /**
     * Restyles spans with the classes chapterHeader, translation and count so their own
     * backgrounds and borders follow the theme instead of keeping colors that would clash with it.
     */
    private static final StringBuilder setFeedbooksColorJavascriptStringBuilder(String fontColor, String backgroundColor) {

        StringBuilder setFeedbooksColorJavascriptStringBuilder = new StringBuilder()
        .append("if(document.getElementsByTagName('span')) {")
        .append("\tvar spans = document.getElementsByTagName('span');")
        .append("\tvar length = spans.length;")
        .append("\tfor( var i = 0, span; span = spans[i] ; i++ ) {")
        .append("\t\tif(span.className == 'chapterHeader') {")
        .append("\t\t\tspan.style.backgroundColor = '").append(backgroundColor).append("'; ")
        .append("\t\t\tspan.style.border = '1px solid ").append(fontColor).append("'; ")
        .append("\t\t}")
        .append("\t\telse if(span.className == 'translation') {")
        .append("\t\t\tspan.style.backgroundColor = '").append(backgroundColor).append("'; ")
        .append("\t\t}")
        .append("\t\telse if(span.className == 'count') {")
        .append("\t\t\tspan.style.backgroundColor = '").append(backgroundColor).append("'; ")
        .append("\t\t\tspan.style.color = '").append(fontColor).append("'; ")
        .append("\t\t\tspan.style.lineHeight = '100%';")
        .append("\t\t}")
        .append("\t}")
        .append("}");

        return setFeedbooksColorJavascriptStringBuilder;
    }

    /**
     * Flips the theme, saves it and restyles the loaded page. commit fires
     * onSharedPreferenceChanged for "use_night_theme", but the field already holds the saved
     * value, so the listener's check skips a second updateColor.
     */
    public void switchDayNightTheme() {
        mUseNightTheme = !mUseNightTheme;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("use_night_theme", mUseNightTheme);
        editor.commit();

        updateColor();
    }

    /**
     * Padding, font size, line height, weight and family setters only store the value; the change
     * shows when the next chapter is loaded.
     */
    private void setHPadding(int hPadding){
        Debug.log(TAG, "setHPadding()v: " + hPadding);
        mHPadding = hPadding;
    }

    private void setVPadding(int vPadding){
        Debug.log(TAG, "setVPadding(): " + vPadding);
        mVPadding = vPadding;
    }

    private void setFontSize(int fontSize){
        Debug.log(TAG, "setFontSize() " + fontSize);
        mFontSize = fontSize;
    }

    private void setLineHeight(int lineHeight){
        Debug.log(TAG, "setLineHeight() " + lineHeight);
        mLineHeight = lineHeight;
    }

    private void setFontWeight(String fontWeight){
        Debug.log(TAG, "setFontWeight() " + fontWeight);
        mFontWeight = fontWeight;
    }

    private void setFontFamily(String fontFamily){
        Debug.log(TAG, "setFontFamily() " + fontFamily);
        mFontFamily = fontFamily;
    }

    /**
     * Each color setter restyles the loaded page at once, even when the changed color belongs to
     * the theme that is not in use; the page is then recolored with the same values.
     */
    private void setDayFontColor(String fontColor) {
        Debug.log(TAG, "setDayFontColor() " + fontColor);
        mDayFontColor = fontColor;

        updateColor();
    }

    private void setDayBackgroundColor(String backgroundColor) {
        Debug.log(TAG, "setDayBackgroundColor() " + backgroundColor);
        mDayBackgroundColor = backgroundColor;

        updateColor();
    }

    private void setDayLinkColor(String linkColor) {
        Debug.log(TAG, "setDayLinkColor() " + linkColor);
        mDayLinkColor = linkColor;

        updateColor();
    }

    private void setDayHighlightColor(String highlightColor) {
        Debug.log(TAG, "setDayHighlightColor() " + highlightColor);
        mDayHighlightColor = highlightColor;
        updateColor();
    }

    private void setNightFontColor(String fontColor) {
        Debug.log(TAG, "setNightFontColor() " + fontColor);
        mNightFontColor = fontColor;

        updateColor();
    }

    private void setNightBackgroundColor(String backgroundColor) {
        Debug.log(TAG, "setNightBackgroundColor() " + backgroundColor);
        mNightBackgroundColor = backgroundColor;

        updateColor();
    }

    private void setNightLinkColor(String linkColor) {
        Debug.log(TAG, "setNightLinkColor() " + linkColor);
        mNightLinkColor = linkColor;

        updateColor();
    }

    private void setNightHighlightColor(String highlightColor) {
        Debug.log(TAG, "setNightHighlightColor() " + highlightColor);
        mNightHighlightColor = highlightColor;
        updateColor();
    }

    private void setUseNightTheme(boolean useNight) {
        Debug.log(TAG, "setUseNightTheme()");

        mUseNightTheme = useNight;
        updateColor();
    }

    /**
     * Picks the active theme's font, background and link colors, runs them as a javascript: URL on
     * the loaded page, then updates the search highlight rule to the active highlight color.
     */
    private void updateColor() {
        String fontColor;
        if(!mUseNightTheme) {
            fontColor = mDayFontColor;
        }
        else {
            fontColor = mNightFontColor;
        }
        String backgroundColor;
        if(!mUseNightTheme) {
            backgroundColor = mDayBackgroundColor;
        }
        else {
            backgroundColor = mNightBackgroundColor;
        }
        String linkColor;
        if(!mUseNightTheme) {
            linkColor = mDayLinkColor;
        }
        else {
            linkColor = mNightLinkColor;
        }

        StringBuilder setColor = new StringBuilder()
        .append("javascript:(function() { ")
        .append(setColorJavascriptStringBuilder(fontColor, backgroundColor, linkColor))
        .append("})()");

        loadUrl(setColor.toString());
        updateSearchColor();
    }

    /**
     * Unlike the layout setters, this one takes effect immediately.
     */
    private void setShowScrollBar(boolean showScrollBar) {
        Debug.log(TAG, "setShowScrollBar() " + showScrollBar);
        mShowScrollBar = showScrollBar;
        setHorizontalScrollBarEnabled(showScrollBar);
    }

    private void setOpenLinksOnTap(boolean state) {
        Debug.log(TAG, "setOpenLinksOnTap() " + state);
        mOpenLinksOnTap = state;
    }

    private void setEnableVolumeKeysControl(boolean bool) {
        Debug.log(TAG, "setEnableVolumeKeysControl() " + bool);
        mEnableVolumeKeysControl = bool;
    }

    private void setBrightnessControlLeftEdge(boolean b) {
        Debug.log(TAG, "setBrightnessControlLeftEdge() " + b);
        mBrightnessControlLeftEdge = b;
    }

    private void setBrightnessControlRightEdge(boolean b) {
        Debug.log(TAG, "setBrightnessControlRightEdge() " + b);
        mBrightnessControlRightEdge = b;
    }

    private void setBrightnessControlTopEdge(boolean b) {
        Debug.log(TAG, "setBrightnessControlTopEdge() " + b);
        mBrightnessControlTopEdge = b;
    }

    private void setBrightnessControlBottomEdge(boolean b) {
        Debug.log(TAG, "setBrightnessControlBottomEdge() " + b);
        mBrightnessControlBottomEdge = b;
    }

    private void setTapSplitVertical(boolean b) {
        Debug.log(TAG, "setTapSplitVertical() " + b);
        mTapSplitVertical = b;
    }

    private void setLeftTap(String s) {
        Debug.log(TAG, "setLeftTap() " + s);
        mLeftTap = s;
    }

    private void setRightTap(String s) {
        Debug.log(TAG, "setRightTap() " + s);
        mRightTap = s;
    }

    private void setTopTap(String s) {
        Debug.log(TAG, "setTopTap() " + s);
        mTopTap = s;
    }

    private void setBottomTap(String s) {
        Debug.log(TAG, "setBottomTap() " + s);
        mBottomTap = s;
    }

    private void setLeftFling(String s) {
        Debug.log(TAG, "setLeftFling() " + s);
        mLeftFling = s;
    }

    private void setRightFling(String s) {
        Debug.log(TAG, "setRightFling() " + s);
        mRightFling = s;
    }

    private void setUpwardFling(String s) {
        Debug.log(TAG, "setUpwardFling() " + s);
        mUpwardFling = s;
    }

    private void setDownwardFling(String s) {
        Debug.log(TAG, "setDownwardFling() " + s);
        mDownwardFling = s;
    }

    private void setScrollDuration(int duration) {
        Debug.log(TAG, "setScrollDuration() " + duration);
        mScrollDuration = duration;
    }

    /**
     * Each branch reads the new value with the same default as init, compares it with the field
     * and calls the setter only when it differs, so writing back an unchanged value does nothing.
     * "display_brightness", which onScroll writes on every drag step, and "prevent_display_sleep"
     * are accepted here without changing this view; any other key is ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Debug.log(TAG, "onSharedPreferenceChanged() " + key);        
        if(key.equals("day_theme_font_color")) {
            String fontColor = sharedPreferences.getString("day_theme_font_color", "#000000");
            if(!fontColor.equals(mDayFontColor)) {
                setDayFontColor(fontColor);
            }
        }
        else if(key.equals("day_theme_background_color")) {
            String backgroundColor = sharedPreferences.getString("day_theme_background_color", "#FFFFFF");
            if(!backgroundColor.equals(mDayBackgroundColor)) {
                setDayBackgroundColor(backgroundColor);
            }
        }
        else if(key.equals("day_theme_link_color")) {
            String linkColor = sharedPreferences.getString("day_theme_link_color", "#696969");
            if(!linkColor.equals(mDayLinkColor)) {
                setDayLinkColor(linkColor);
            }
        }
        else if(key.equals("day_theme_highlight_color")) {
            String highlightColor = sharedPreferences.getString("day_theme_highlight_color", "#6ADFF2");
            if(!highlightColor.equals(mDayHighlightColor)) {
                setDayHighlightColor(highlightColor);
            }
        }
        else if(key.equals("night_theme_font_color")) {
            String fontColor = sharedPreferences.getString("night_theme_font_color", "#FFFFFF");
            if(!fontColor.equals(mNightFontColor)) {
                setNightFontColor(fontColor);
            }
        }
        else if(key.equals("night_theme_background_color")) {
            String backgroundColor = sharedPreferences.getString("night_theme_background_color", "#000000");
            if(!backgroundColor.equals(mNightBackgroundColor)) {
                setNightBackgroundColor(backgroundColor);
            }
        }
        else if(key.equals("night_theme_link_color")) {
            String linkColor = sharedPreferences.getString("night_theme_link_color", "#FFFFFF");
            if(!linkColor.equals(mNightLinkColor)) {
                setNightLinkColor(linkColor);
            }
        }
        else if(key.equals("night_theme_highlight_color")) {
            String highlightColor = sharedPreferences.getString("night_theme_highlight_color", "#006400");
            if(!highlightColor.equals(mNightHighlightColor)) {
                setNightHighlightColor(highlightColor);
            }
        } else if(key.equals("use_night_theme")) {
            boolean useNight = sharedPreferences.getBoolean("use_night_theme", false);
            // "useNight == !mUseNightTheme" is true only when the stored value differs from the
            // field; the boolean branches below use the same form.
            if(useNight == !mUseNightTheme) {
                setUseNightTheme(useNight);
            }
        }
        else if(key.equals("font_size")) {
            // Parsed like in init, so a stored string that is not an integer throws
            // NumberFormatException here as well.
            int fontSize = Integer.valueOf(sharedPreferences.getString("font_size", String.valueOf(BookViewPreferencesConstants.defaultFontSize)));
            if(fontSize != mFontSize) {
                setFontSize(fontSize);
            }
        }
        else if(key.equals("font_family")) {
            String fontFamily = sharedPreferences.getString("font_family", "georgia");
            if(!fontFamily.equals(mFontFamily)) {
                setFontFamily(fontFamily);
            }
        }
        else if(key.equals("line_height")) {
            int lineHeight = Integer.valueOf(sharedPreferences.getString("line_height", String.valueOf(BookViewPreferencesConstants.defaultLineHeight)));
            if(lineHeight != mLineHeight) {
                setLineHeight(lineHeight);
            }
        }
        else if(key.equals("vpadding_size")) {
            int vpadding = Integer.valueOf(sharedPreferences.getString("vpadding_size", String.valueOf(BookViewPreferencesConstants.defaultVPadding)));
            if(vpadding != mVPadding) {
                setVPadding(vpadding);
            }
        }
        else if(key.equals("hpadding_size")) {
            int hpadding = Integer.valueOf(sharedPreferences.getString("hpadding_size", String.valueOf(BookViewPreferencesConstants.defaultHPadding)));
            if(hpadding != mHPadding) {
                setHPadding(hpadding);
            }
        }
        else if(key.equals("font_weight")) {
            String fontWeight = sharedPreferences.getString("font_weight", "normal");
            if(!fontWeight.equals(mFontWeight)) {
                setFontWeight(fontWeight);
            }
        }
        else if(key.equals("brightness_control_left_edge")) {
            boolean bool = sharedPreferences.getBoolean("brightness_control_left_edge", true);
            if(bool == !mBrightnessControlLeftEdge) {
                setBrightnessControlLeftEdge(bool);
            }
        }
        else if(key.equals("brightness_control_right_edge")) {
            boolean bool = sharedPreferences.getBoolean("brightness_control_right_edge", false);
            if(bool == !mBrightnessControlRightEdge) {
                setBrightnessControlRightEdge(bool);
            }
        }
        else if(key.equals("brightness_control_top_edge")) {
            boolean bool = sharedPreferences.getBoolean("brightness_control_top_edge", false);
            if(bool == !mBrightnessControlTopEdge) {
                setBrightnessControlTopEdge(bool);
            }
        }
        else if(key.equals("brightness_control_bottom_edge")) {
            boolean bool = sharedPreferences.getBoolean("brightness_control_bottom_edge", false);
            if(bool == !mBrightnessControlBottomEdge) {
                setBrightnessControlBottomEdge(bool);
            }
        }
        else if(key.equals("tap_split_vertical")) {
            boolean bool = sharedPreferences.getBoolean("tap_split_vertical", false);
            if(bool == !mTapSplitVertical) {
                setTapSplitVertical(bool);
            }
        }
        else if(key.equals("left_tap")) {
            String s = sharedPreferences.getString("left_tap", "PREVIOUS_PAGE");
            if(!s.equals(mLeftTap)) {
                setLeftTap(s);
            }
        }
        else if(key.equals("right_tap")) {
            String s = sharedPreferences.getString("right_tap", "NEXT_PAGE");
            if(!s.equals(mRightTap)) {
                setRightTap(s);
            }
        }
        else if(key.equals("top_tap")) {
            String s = sharedPreferences.getString("top_tap", "IGNORE");
            if(!s.equals(mTopTap)) {
                setTopTap(s);
            }
        }
        else if(key.equals("bottom_tap")) {
            String s = sharedPreferences.getString("bottom_tap", "IGNORE");
            if(!s.equals(mBottomTap)) {
                setBottomTap(s);
            }
        }
        else if(key.equals("left_fling")) {
            String s = sharedPreferences.getString("left_fling", "NEXT_PAGE");
            if(!s.equals(mLeftFling)) {
                setLeftFling(s);
            }
        }
        else if(key.equals("right_fling")) {
            String s = sharedPreferences.getString("right_fling", "PREVIOUS_PAGE");
            if(!s.equals(mRightFling)) {
                setRightFling(s);
            }
        }
        else if(key.equals("upward_fling")) {
            String s = sharedPreferences.getString("upward_fling", "IGNORE");
            if(!s.equals(mUpwardFling)) {
                setUpwardFling(s);
            }
        }
        else if(key.equals("downward_fling")) {
            String s = sharedPreferences.getString("downward_fling", "IGNORE");
            if(!s.equals(mDownwardFling)) {
                setDownwardFling(s);
            }
        }
        else if(key.equals("show_scroll_bar")) {
            boolean bool = sharedPreferences.getBoolean("show_scroll_bar", true);
            if(bool == !mShowScrollBar) {
                setShowScrollBar(bool);
            }
        }
        else if(key.equals("open_links_on_tap")) {
            boolean bool = sharedPreferences.getBoolean("open_links_on_tap", false);
            if(bool == !mOpenLinksOnTap) {
                setOpenLinksOnTap(bool);
            }
        }
        else if(key.equals("scroll_duration")) {
            int scrollDuration = Integer.valueOf(sharedPreferences.getString("scroll_duration", String.valueOf(BookViewPreferencesConstants.defaultScrollDuration)));
            if(scrollDuration != mScrollDuration) {
                setScrollDuration(scrollDuration);
            }
        } else if(key.equals("enable_volume_key_control")) {
            boolean bool = sharedPreferences.getBoolean("enable_volume_key_control", true);
            if(bool == !mEnableVolumeKeysControl) {
                setEnableVolumeKeysControl(bool);
            }
        } else if(key.equals("display_brightness")) {
        }
        else if(key.equals("prevent_display_sleep")) {
        }
    }

    public int getCurrentPage() {
        return mCurrentPage; // TODO: fixme
    }

    public int getTotalPages() {
        return mTotalPages; // TODO: fixme
    }

    /**
     * After loading, the position is the current page divided by the page count, for example page
     * 2 of 4 gives 0.5 and page 1 gives 0.25, not 0. setCurrentPosition turns 0.25 back into
     * ceil(4*0.25) = page 1, so the value round-trips. While loading it returns the requested
     * start offset, so a position saved during a load is not lost.
     */
    public float getCurrentPosition() {
        float currentPosition;
        if(mLoadChapterCompleted) {
            currentPosition = (float) mCurrentPage / mTotalPages; // TODO: check
        }
        else {
            currentPosition = mStartScrollOffset;
        }

        Debug.log(TAG, "getCurrentPosition() " + currentPosition);
        return currentPosition;
    }

    /**
     * Turns a fraction into a page with max(1, ceil(total*position)); 0 and any small value give
     * page 1. A position above 1, or a page count of 0 before any chapter has reported, gives a
     * page outside 1..total, which scrollToPage ignores. With animate false the jump happens at
     * once, with no animation.
     */
    public void setCurrentPosition(float position, boolean animate) {
        Debug.log(TAG, "setCurrentPosition() " + position);
        // TODO check max with total pages
        int requestedPage = Math.max(1, (int) Math.ceil(mTotalPages * position)); // FIXME we loose some precision here

        if(animate) {
            scrollToPage(requestedPage, mScrollDuration);
        }
        else {
            scrollToPage(requestedPage, 0);
        }
    }

    /**
     * Stays in the chapter until the last page; one more step asks the navigator for the next
     * chapter, or does nothing if there is none.
     */
    private void scrollToNextPage() {
        Debug.log(TAG, "scrollToNextPage()");
        int requestedPage = mCurrentPage + 1;
        if(requestedPage > mTotalPages) {
            if(mChapterNavigator != null) {                
                mChapterNavigator.onNextChapter();
            }
        }
        else {
            scrollToPage(requestedPage, mScrollDuration);
        }
    }

    /**
     * Page 1 is the first page, so stepping back from it asks the navigator for the previous
     * chapter instead of scrolling.
     */
    private void scrollToPreviousPage() {
        Debug.log(TAG, "scrollToPreviousPage()");
        int requestedPage = mCurrentPage - 1;
        if(requestedPage <= 0 ) {
            if(mChapterNavigator != null) {
                mChapterNavigator.onPreviousChapter();
            }           
        }
        else {
            scrollToPage(requestedPage, mScrollDuration);
        }
    }

    /**
     * Page p sits at scrollX (p-1)*getWidth(). Example: width 480, moving from scrollX 480 to page
     * 3 gives dx = 960-480 = 480. Requests outside 0..mTotalPages are ignored. A running animation
     * is stopped first so the new one starts from where the view is now.
     */
    private void scrollToPage(int requestedPage, int duration) {
        Debug.log(TAG, "scrollToPage() " + requestedPage + " " + duration);
        if(requestedPage >= 0 && requestedPage <= mTotalPages) {
            if(!mScroller.isFinished()) {
                Debug.log(TAG, "aborting scroll");
                mScroller.abortAnimation();
            }
            int startX = getScrollX();
            int dx = (requestedPage - 1) * getWidth() - startX;
            mScroller.startScroll(startX, 0, dx, 0, duration);
            // Runs the first step at once; with duration 0 the Scroller is already at the end, so
            // the view jumps straight to the page.
            computeScroll();
            // Set before the animation ends, so a quick second turn counts from the target page,
            // not the page drawn now.
            mCurrentPage = requestedPage;
            Debug.log(TAG, "scrollToPage(): " + requestedPage + " scrollX: " + getScrollX());
        }
    }

    /**
     * The framework calls this while drawing. While mScroller runs, each call moves the view to
     * the Scroller's next position and asks for another frame. super.computeScroll runs only in
     * the searching branch.
     */
    @Override
    public void computeScroll() {
        if(mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY()); 
            postInvalidate();
        }
        // webkit control animation, fix current page
        else if(mIsSearching) {
            // The WebView's own scroll may stop between pages, for example when it moves to a
            // match. Such a position is snapped to a page edge in the direction of motion.
            int currentPage = mCurrentPage;
            int preX = getScrollX();
            super.computeScroll();
            int postX = getScrollX();
            int pageX = getWidth() * (currentPage -1);
            Log.v(TAG, "computeScroll() isSearching preX=" + preX + " postX=" + postX + " pageX=" + pageX);
            if(postX != preX) {
                if(postX != (currentPage-1) * getWidth()) {
                    int newPage;

                    // Moving right rounds up and moving left rounds down. Example: width 480 and
                    // postX 700 give 1.46 page widths, so page 3 (scrollX 960) when moving right
                    // and page 2 (scrollX 480) when moving left. The direction comes from the
                    // previous snap's X, or from this frame's start if there was none.
                    if((mPreviousPostX != -1 && postX > mPreviousPostX) || (mPreviousPostX == -1 && postX > preX)) {
                        newPage = (int) Math.ceil((double) postX/getWidth()) + 1;
                    }
                    else {
                        newPage = (int) Math.floor((double) postX/getWidth()) + 1;
                    }

                    // Duration 0 lands on the page edge at once. The next call then sees the view
                    // already on mCurrentPage's edge and does not snap again.
                    scrollToPage(newPage, 0);
                }

                // Kept so the next frame's direction is judged against where the WebView last
                // moved to.
                mPreviousPostX = postX;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Taps and flings before loadCompleted would use a page count of 0, so all input is
        // swallowed until the chapter is counted.
        if(!mLoadChapterCompleted) {
            // ignore touch until the chapter is loaded
            return true;
        }

        if(mGestureDetector.onTouchEvent(event)) {
            return true;
        }

        // Drag moves that the detector did not take are swallowed too, so the WebView never
        // scrolls content under the finger; pages move only through scrollToPage.
        if(event.getAction() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returning false leaves ACTION_DOWN unconsumed, so onTouchEvent passes it on to the WebView's
     * own handler.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Debug.log(TAG, "onDown()");
        return false;
    }

    /**
     * A fling counts anywhere outside the brightness strips.
     */
    private boolean eventIsInFlingArea(MotionEvent event) {
        return !eventIsInBrightnessAdjustmentArea(event); // FIXME
    }

    private boolean eventIsInBrightnessAdjustmentArea(MotionEvent event) {
        return eventIsInHorizontalBrightnessAdjustmentArea(event) || eventIsInVerticalBrightnessAdjustmentArea(event);
    }

    /**
     * Top and bottom strips, used for sideways brightness drags. Example: with a view height of
     * 800 and the bottom edge enabled, y above 750 is inside.
     */
    private boolean eventIsInHorizontalBrightnessAdjustmentArea(MotionEvent event) {
        if((mBrightnessControlTopEdge && (event.getY() < BRIGTHNESS_ADJUSTMENT_AREA_WIDTH))
                || (mBrightnessControlBottomEdge && (event.getY() > this.getHeight() - BRIGTHNESS_ADJUSTMENT_AREA_WIDTH))) {
            return true;
        }
        return false;
    }

    /**
     * Left and right strips, used for up-and-down brightness drags. Example: with the left edge
     * enabled, any x below 50 is inside.
     */
    private boolean eventIsInVerticalBrightnessAdjustmentArea(MotionEvent event) {
        if((mBrightnessControlLeftEdge && (event.getX() < BRIGTHNESS_ADJUSTMENT_AREA_WIDTH))
                || (mBrightnessControlRightEdge && (event.getX() > this.getWidth() - BRIGTHNESS_ADJUSTMENT_AREA_WIDTH))) {
            return true;
        }
        return false;
    }

    /**
     * Every tap counts, so taps anywhere use the half-screen split in onSingleTapUp.
     */
    private boolean eventIsInTapArea(MotionEvent event) {
        return true; // TODO define tap area
    }

    /**
     * A fling turns a page if either its start or its end is outside the brightness strips. The
     * larger velocity chooses the axis and its sign chooses the setting. Example: velocityX -850
     * and velocityY 120 is a left fling, so mLeftFling (by default "NEXT_PAGE") is applied. A
     * fling set to any other action returns false, and onTouchEvent then hands the event to the
     * WebView.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Debug.log(TAG, "onFling() VelocityX " + velocityX + " VelocityY " + velocityY);
        boolean consumed = false;
        if(eventIsInFlingArea(e1) || eventIsInFlingArea(e2)) {
            if(Math.abs(velocityX) > Math.abs(velocityY)) {
                // A negative X velocity means the finger moved left, and a negative Y velocity
                // means it moved up.
                if(velocityX < -VELOCITY_TRESHHOLD) {
                    if(mLeftFling.equals("NEXT_PAGE")) {
                        scrollToNextPage();
                        consumed = true;
                    }
                    else if(mLeftFling.equals("PREVIOUS_PAGE")) {
                        scrollToPreviousPage();
                        consumed = true;
                    }
                }
                else if (velocityX > VELOCITY_TRESHHOLD) {
                    if(mRightFling.equals("NEXT_PAGE")) {
                        scrollToNextPage();
                        consumed = true;
                    }
                    else if(mRightFling.equals("PREVIOUS_PAGE")) {
                        scrollToPreviousPage();
                        consumed = true;
                    }
                }
            }
            else {
                if(velocityY < -VELOCITY_TRESHHOLD) {
                    if(mUpwardFling.equals("NEXT_PAGE")) {
                        scrollToNextPage();
                        consumed = true;
                    }
                    else if(mUpwardFling.equals("PREVIOUS_PAGE")) {
                        scrollToPreviousPage();
                        consumed = true;
                    }
                }
                else if (velocityY > VELOCITY_TRESHHOLD) {
                    if(mDownwardFling.equals("NEXT_PAGE")) {
                        scrollToNextPage();
                        consumed = true;
                    }
                    else if(mDownwardFling.equals("PREVIOUS_PAGE")) {
                        scrollToPreviousPage();
                        consumed = true;
                    }
                }
            }
        }

        return consumed;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        Debug.log(TAG, "onLongPress()");

        // The hit test describes the element under the last touch, so it refers to the
        // long-pressed spot.
        final HitTestResult hitTestResult = this.getHitTestResult();
        if(hitTestResult != null) {
            int type = hitTestResult.getType();
            Debug.log(TAG, "onLongPress() type=" + type);

            // Check if the long pressed element is an image
            if(type == HitTestResult.IMAGE_TYPE) {
                // Only images are handled. An image in the app's assets is copied to a file and
                // opened, an image with a content URL is opened directly, and any other URL is
                // ignored.
                String imageUrl = hitTestResult.getExtra();
                Debug.log(TAG, "onLongPress() image " + imageUrl);
                if(URLUtil.isAssetUrl(imageUrl)) {
                    try {

                        // The book cache directory is emptied first, so it only ever holds the
                        // image opened last.
                        LibraryIOUtilities.emptyBookCacheDir(mContext);
                        Uri uri = Uri.parse(imageUrl);
                        File bookCacheDir = LibraryIOUtilities.getBookCacheDir(mContext);
                        // The file takes the image's last path segment as its name, so two images
                        // with the same file name in different folders overwrite each other.
                        File imageFile = new File(bookCacheDir, uri.getLastPathSegment());
                        FileOutputStream fileOutputStream = new FileOutputStream(imageFile);

                        AssetManager assetManager = mContext.getResources().getAssets();
                        // Removing the asset URL prefix leaves the path relative to the asset
                        // root, which is what AssetManager.open expects.
                        String asset = imageUrl.replace("file:///android_asset/", "");
                        InputStream inputStream = assetManager.open(asset);

                        try {
                            IOUtilities.copy(inputStream, fileOutputStream);
                        }
                        finally {
                            IOUtilities.closeStream(fileOutputStream);
                            IOUtilities.closeStream(inputStream);
                        }

                        // The image is handed to a viewer as the FileSystem provider's URI
                        // followed by the file's full path, typed as an image. An IOException
                        // while copying only prints a stack trace, and no viewer is started.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.parse(FileSystem.CONTENT_URI.toString() + "/" + imageFile.toString()), "image/*"));
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                }
                else if(URLUtil.isContentUrl(imageUrl)){
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(imageUrl), "image/*"));
                }
            }
        }
    }

    /**
     * Always returns true, so every drag is consumed and never scrolls the content. Only drags
     * whose start and end both lie in an enabled strip, along that strip's length, change the
     * saved "display_brightness" value. Any other drag does nothing.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        Debug.log(TAG, "onScroll() " + distanceX + " " + distanceY);

        Debug.log(TAG, "eventIsInBrightnessAdjustmentArea " + eventIsInBrightnessAdjustmentArea(e1)); // TODO REMOVE
        if( (mBrightnessControlLeftEdge || mBrightnessControlRightEdge)
                && (Math.abs(distanceY) > Math.abs(distanceX))
                && eventIsInVerticalBrightnessAdjustmentArea(e1) // TODO should be the same side
                && eventIsInVerticalBrightnessAdjustmentArea(e2)) {
            Debug.log(TAG, "onScroll() adjust brightness vertical");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // GestureDetector gives distanceY as the previous Y minus the current Y, so dragging
            // up is positive and raises brightness. 300 pixels of drag cover the whole 0 to 1
            // range; for example a 60 pixel drag up adds 0.2.
            float brightness = sharedPreferences.getFloat("display_brightness", 1.0f);
            // compute the new brightness
            brightness += (distanceY/300);
            // adjust brightness so it stays within limits
            if(brightness > 1.0f) {
                brightness = 1.0f; 
            }
            if(brightness < 0f) {
                brightness = 0f;
            }
            Debug.log(TAG, "Updated brightness " + brightness);            

            // update brightness setting
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The value is only saved, with commit on every scroll event. This view does not set
            // the screen brightness itself, and its own listener ignores this key.
            editor.putFloat("display_brightness", brightness);
            editor.commit();
        }
        else if( (mBrightnessControlTopEdge || mBrightnessControlBottomEdge)
                && (Math.abs(distanceX) > Math.abs(distanceY))
                && eventIsInHorizontalBrightnessAdjustmentArea(e1) // TODO should be the same side
                && eventIsInHorizontalBrightnessAdjustmentArea(e2)) {
            Debug.log(TAG, "onScroll() adjust brightness horizontal");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            // distanceX is the previous X minus the current X, so subtracting it makes a drag to
            // the right raise brightness; for example a 30 pixel drag right adds 0.1.
            float brightness = sharedPreferences.getFloat("display_brightness", 1.0f);
            // compute the new brightness
            brightness -= (distanceX/300);
            // adjust brightness so it stays within limits
            if(brightness > 1.0f) {
                brightness = 1.0f; 
            }
            if(brightness < 0f) {
                brightness = 0f;
            }
            Debug.log(TAG, "Updated brightness " + brightness);            

            // update brightness setting
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putFloat("display_brightness", brightness);
            editor.commit();
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        Debug.log(TAG, "onShowPress()");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        Debug.log(TAG, "onSingleTapUp()");
        // When links open on tap and the hit is any kind of link, returning false lets the WebView
        // handle the click, which ends in shouldOverrideUrlLoading and the navigator.
        if(mOpenLinksOnTap) {
            final HitTestResult hitTestResult = this.getHitTestResult();
            if(hitTestResult != null) {
                int type = hitTestResult.getType();
                if( type == HitTestResult.ANCHOR_TYPE ||
                        type == HitTestResult.IMAGE_ANCHOR_TYPE ||
                        type == HitTestResult.SRC_ANCHOR_TYPE ||
                        type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    Debug.log(TAG, "onSingleTapUp() a link was tapped, don't consume the event");
                    return false;
                }
            }
        }
        
        // Without the vertical split the screen is divided into left and right halves, otherwise
        // into top and bottom halves. Each half's setting decides the page step.
        if(eventIsInTapArea(event)) { // TODO: make use of eventIsInTapArea
            if(!mTapSplitVertical) {
                // getRawX is measured on the whole screen while getWidth is the view's width, so
                // the halves line up only when the view starts at the screen's left edge.
                if(event.getRawX() > this.getWidth()/2) { // tap is in right half of the screen // use getX() or getRawX() ?
                    if(mRightTap.equals("NEXT_PAGE")) {
                        scrollToNextPage();
                    }
                    else if(mRightTap.equals("PREVIOUS_PAGE")) {
                        scrollToPreviousPage();
                    }
                }
                else { // tap is in left half of the screen
                    if(mLeftTap.equals("NEXT_PAGE")) {
                        scrollToNextPage();
                    }
                    else if(mLeftTap.equals("PREVIOUS_PAGE")) {
                        scrollToPreviousPage();
                    }
                }
            }
            else {
                // getRawY is also a screen coordinate compared with half the view's height.
                if(event.getRawY() < this.getHeight()/2) { // tap is in top half of the screen
                    if(mTopTap.equals("NEXT_PAGE")) {
                        scrollToNextPage();
                    }
                    else if(mTopTap.equals("PREVIOUS_PAGE")) {
                        scrollToPreviousPage();
                    }
                }
                else {
                    if(mBottomTap.equals("NEXT_PAGE")) {
                        scrollToNextPage();
                    }
                    else if(mBottomTap.equals("PREVIOUS_PAGE")) {
                        scrollToPreviousPage();
                    }
                }
            }
        }
        // Taps are always consumed, even when the half's action is "IGNORE".
        return true;
    }

    /**
     * When volume key control is on, both volume keys are consumed on press, so they never reach
     * the default handling; the page turns on release in onKeyUp. With the setting off, every key
     * goes to the WebView's own handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(mEnableVolumeKeysControl) { // TODO: maybe add some delay and consider more than up and down events
            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                Debug.log(TAG, "onKeyDown volume up");
                return true; // consume event
            }
            else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                Debug.log(TAG, "onKeyDown volume down");
                return true; // consume event
            }
        } 

        return super.onKeyDown(keyCode, event); // not consumed
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(mEnableVolumeKeysControl) { // TODO: maybe add some delay and consider more than up and down events
            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                Debug.log(TAG, "onKeyUp volume up");
                // Volume up goes back one page and volume down goes forward one, with the same
                // chapter handoff at either end as taps.
                scrollToPreviousPage();
                return true; // consume event
            }
            else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                Debug.log(TAG, "onKeyUp volume down");
                scrollToNextPage();
                return true; // consume event
            }
        } 

        return super.onKeyUp(keyCode, event); // not consumed
    }

    /**
     * Bridge object registered as "callback"; loadCompleted is the only method the pagination
     * script calls. The bridge calls it on a WebView thread, not the UI thread.
     */
    final class JavaScriptCallbackInterface {
        @JavascriptInterface
        public void loadCompleted(int totalPages, float position) {
            Debug.log(TAG, "loadCompleted() " + totalPages + " " + position);
            // The page count and start position are stored right away on the bridge thread; the
            // scroll itself is posted to mHandler because views must be changed on their own
            // thread.
            mTotalPages = totalPages;
            mStartScrollOffset = position;
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The order matters: page 1 is set first so a position that maps outside the
                    // chapter, which scrollToPage ignores, still leaves a valid page. The jump has
                    // no animation, and only then is touch input unlocked and getCurrentPosition
                    // switched to page-based values. Example: position 0.5 with 4 pages lands on
                    // page 2.
                    mCurrentPage = 1;
                    setCurrentPosition(mStartScrollOffset, false);
                    mLoadChapterCompleted = true;
                }
            });
        }
    }

    /**
     * Switches computeScroll between only running mScroller and also snapping the WebView's own
     * scrolling to page edges.
     */
    void setIsSearching(boolean b) {
        mIsSearching = b;
    }
}
