package com.velsavo.android.oreilly.aad.bookview;

/**
 * Callbacks the book's web view sends to its host: chapter navigation, outside links and page load
 * events.
 */
public interface BookWebViewInterface {
    /**
     * Go to the next chapter in the e-book.
     */
    public void onNextChapter();

    /**
     * Go to the previous chapter in the e-book.
     */
    public void onPreviousChapter();

    /**
     * Open a web link in a browser.
     * 
     * @param url The URL to the web content.
     */
    public void onOpenLink(String url);
    
    public void onPageStarted();
    
    public void onPageFinished();
}
