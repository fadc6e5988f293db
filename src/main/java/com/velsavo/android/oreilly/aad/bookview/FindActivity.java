/*
 * Searches every chapter of an e-book, in reading order, for a string and lists the chapters that
 * contain it, each with a short excerpt around every match. onCreate reads the spine hrefs,
 * table-of-contents lists, search string and content folder from the launching intent, builds an
 * expandable list and starts a background task. The task parses each chapter asset with a SAX
 * handler, and then adds a group row and its list of excerpt rows on the UI thread. Tapping an
 * excerpt returns the spine index, the match's ordinal within that chapter and the search string
 * to the caller.
 */
package com.velsavo.android.oreilly.aad.bookview;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.velsavo.android.oreilly.aad.R;
import com.velsavo.android.oreilly.aad.provider.BookViewSearchSuggestionsProvider;
import com.velsavo.android.oreilly.aad.utilities.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class FindActivity extends Activity
{
    private static final String TAG = "FindActivity";
    private static final boolean LOCAL_LOGV = true;

    private File mOpfDir;
    private AsyncTask<?, ?, ?> mFindTask;
    private String mSearchString;

    /**
     * map of results used by the ExapandableListAdapter
     */
    List<Map<String, String>> mGroupData;
    /**
     * Kept parallel to mGroupData: group i's child rows are mChildData entry i, so both lists must
     * only grow together.
     */
    List<List<Map<String, String>>> mChildData;
    SimpleExpandableListAdapter mAdapter;

    /**
     * Spine hrefs in reading order; a match's spine index is its position here. The two TOC lists
     * are parallel, so a content href and its label share an index.
     */
    private ArrayList<String> mSpineHrefList;
    private ArrayList<String> mTocContentList;
    private ArrayList<String> mTocLabelList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Initialise activity parameters
        Intent intent = getIntent();
        if (null == intent)
        {
            finish();
        }

        // Extras set by the launching activity; the TOC label list is only read when a matching
        // TOC entry is found.
        mSearchString = intent.getStringExtra("searchString");
        mSpineHrefList = intent.getStringArrayListExtra("spineHrefList");
        mTocContentList = intent.getStringArrayListExtra("tocContentList");
        mTocLabelList = intent.getStringArrayListExtra("tocLabelList");

        if (null == mSearchString || null == mSpineHrefList || null == mTocContentList)
        {
            finish();
        }

        String opfDirPath = intent.getStringExtra("opfDir");
        if (null != opfDirPath)
        {
            mOpfDir = new File(opfDirPath);
        }
        else
        {
            finish();
        }

        // Window features must be requested before setContentView, or the platform throws. Both
        // bars are driven by CountMatchesTask.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Shows the title resource followed by the search string in double quotes.
        setTitle(getText(R.string.find_activity_title) + "\"" + mSearchString + "\"");
        
        setContentView(R.layout.find_activity);

        ExpandableListView listView = (ExpandableListView)findViewById(R.id.find_activity_list);

        mGroupData = new ArrayList<Map<String, String>>();
        mChildData = new ArrayList<List<Map<String, String>>>();

        // Group rows bind the "title" and "matches" keys; the child key mapping is not used
        // because getChildView below builds the row text from the excerpt map itself.
        mAdapter = new SimpleExpandableListAdapter(
            this,
            mGroupData,
            R.layout.find_activity_result_group_row,
            new String[] { "title", "matches" },
            new int[] { R.id.group_row1, R.id.group_row2 },
            mChildData,
            R.layout.find_activity_result_child_row,
            new String[] { "text" },
            new int[] { R.id.child_row })
            {
                // Reuses convertView when offered and rebuilds the text each time, since a
                // recycled row still holds another match's spans.
                public View getChildView(
                        int groupPosition, 
                        int childPosition, 
                        boolean isLastChild, 
                        View convertView, 
                        ViewGroup parent) {
                    View v;
                    if (convertView == null) {
                        v = View.inflate(FindActivity.this, R.layout.find_activity_result_child_row, null);
                    } else {
                        v = convertView;
                    }
                    TextView t = (TextView)v.findViewById(R.id.child_row);
                    if (t != null){
                        @SuppressWarnings("unchecked")
                        Map<String, String> map = (Map<String, String>)getChild(groupPosition, childPosition);
                        String prefix = map.get("prefix");
                        String middle = map.get("middle");
                        String suffix = map.get("suffix");
                        SpannableString result = new SpannableString(
                                new StringBuilder()
                                .append(prefix)
                                .append(middle)
                                .append(suffix).toString());
                        // Span bounds come from the prefix length: with prefix "...the quick " (13
                        // chars) and middle "Fox", bold and underline cover characters 13 to 16
                        // only.
                        int begin = prefix.length();
                        int end = begin + middle.length();
                        result.setSpan(new StyleSpan(Typeface.BOLD), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        result.setSpan(new UnderlineSpan(), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        t.setText(result);
                    }
                    return v;
                }
            };
        
        listView.setAdapter(mAdapter);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(
                    ExpandableListView parent, 
                    View v, 
                    int groupPosition, 
                    int childPosition,
                    long id) {
                Intent intent = new Intent();
                // The group's spine index is stored as a string in its map, so it is parsed back
                // here. childPosition equals the match ordinal in that chapter because excerpts
                // are added in text order.
                intent.putExtra("spineIndex", Integer.parseInt(mGroupData.get(groupPosition).get("spineIndex")));
                intent.putExtra("itemIndex", childPosition);
                intent.putExtra("searchString", mSearchString);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
        });

        // Started last so that the adapter and the data lists the task fills already exist.
        onStartFindTask();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Debug.log(TAG, "onDestroy()");
        // Stops the background scan so it does not keep parsing and posting rows to a destroyed
        // activity.
        onCancelFindTask();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.find_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success;
        switch (item.getItemId())
        {
        // Wipes the recent-search suggestions stored for the book search provider; the current
        // results stay on screen.
        case R.id.find_activity_menu_item_clear_history:

            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                    this,
                    BookViewSearchSuggestionsProvider.AUTHORITY,
                    BookViewSearchSuggestionsProvider.MODE);
            suggestions.clearHistory();

            success = true;
            break;
        default:
            success = super.onOptionsItemSelected(item);
            break;
        }
        return success;
    }

    private void onStartFindTask()
    {
        // Starts a scan only when none exists or the last one finished, so a second call while
        // pending or running does nothing.
        if (null == mFindTask || mFindTask.getStatus() == AsyncTask.Status.FINISHED)
        {
            mFindTask = new CountMatchesTask().execute(mSearchString);
        }
    }

    private void onCancelFindTask()
    {
        // Only a running task is cancelled; cancel(true) also interrupts the worker thread, and
        // doInBackground checks isCancelled before each chapter.
        if (null != mFindTask && mFindTask.getStatus() == AsyncTask.Status.RUNNING)
        {
            mFindTask.cancel(true);
            mFindTask = null;
        }
    }

    private void showNoMatchFound()
    {
        // Replaces the whole layout, list included, with the no-match view.
        View view = View.inflate(getApplicationContext(), R.layout.find_activity_no_match_found, null);
        setContentView(view);
    }

    /**
     * Retrieve the index of the label in the list of TOC entries matching the spineIndex
     * passed into the method.
     * 
     * @param spineIndex The index of the content in the book's spine
     * @return The index of the label in the TOC, or -1 if the label is not found.
     */
    private int getTocIndex(int spineIndex)
    {
        // Get the current content url from the reading order list
        String currentSMIL = mSpineHrefList.get(spineIndex);

        // Use the current content url Id to find the title label position in the table of contents list.
        int tocIndex = mTocContentList.indexOf(currentSMIL);
        // Exact href lookup failed, so compare against TOC entries with their fragment removed:
        // "ch02.xhtml#sec1" becomes "ch02.xhtml" and matches spine href "ch02.xhtml".
        if (tocIndex == -1)
        {
            // Strip off fragment identifiers. This works under the assumption than the reading order
            // specific fragment ids do not appear in the table of contents (e.g. a paragraph id). 
            final int count = mTocContentList.size();
            for (int i = 0; i < count; i++)
            {
                if (mTocContentList.get(i).split("#")[0].equals(currentSMIL))
                {
                    tocIndex = i;
                    break;
                }
            }
        }
        
        // If we couldn't find a matching label, look at earlier content where we may have an 
        // item in the spine but not in the table of contents, and return the closest label
        // before this content
        if (tocIndex == -1 && spineIndex != 0)
        {
            // Recurses towards the start of the spine: if spine item 5 has no TOC entry, items 4,
            // 3 and so on are tried until one matches, returning -1 if even item 0 has none.
            tocIndex = getTocIndex(spineIndex - 1);
        }
        return tocIndex;
    }
    
    /**
     * Runs the scan off the UI thread. Progress values report, per chapter, whether a new group
     * row was added.
     */
    private class CountMatchesTask extends AsyncTask<String, Boolean, Integer> {
        private static final int RESULT_SUCCESS = 0;
        private static final int RESULT_FAILED = 1;
        private static final int RESULT_CANCELLED = 2;
        
        private int mCount;
        private int mTotal;

        @Override
        protected void onProgressUpdate(Boolean... values) {
            Debug.log(TAG, "FindTask onProgressUpdate()");
            // True means a group was just added, so the list must refresh. Each update counts one
            // chapter, whether or not it matched.
            if (values[0]) {
                mAdapter.notifyDataSetChanged();
            }
            mCount++;
            // Scales chapters done onto the window progress range: with 12 chapters, the 3rd
            // update gives PROGRESS_END * 3 / 12, a quarter of the bar.
            setProgress((Window.PROGRESS_END * mCount) / mTotal);
        }
        @Override
        public void onPreExecute() {
            mCount = 0;
            // The chapter total is taken on the UI thread before work starts; it is the divisor in
            // onProgressUpdate.
            mTotal = mSpineHrefList.size();
            setProgressBarVisibility(true);
            setProgress(0);
            setProgressBarIndeterminateVisibility(true);
        }
        @Override
        public Integer doInBackground(String... params) {
            int result;

            if (null != params && params.length >= 1)
            {
                String searchString = params[0];
                
                if (LOCAL_LOGV) Debug.log(TAG, "FindTask searchString " + searchString);
                try
                {
                    // Init the Xml parsing engine
                    SAXParserFactory spf = SAXParserFactory.newInstance();
                    // Namespace awareness makes the parser supply localName, which the handler
                    // compares with "body"; without it localName can be empty.
                    spf.setNamespaceAware(true);
                    SAXParser sp = spf.newSAXParser();
                    XMLReader xr = sp.getXMLReader();
                    AssetManager am = getAssets();
                    int count = 0;

                    // Generate a list of chapters containing matches then hand it over
                    // to a list view for display to the user.
                    String contentUrl;
                    int length = mSpineHrefList.size();
                    for (int i = 0; i < length; i++)
                    {
                        // Cancellation is checked between chapters, so a cancelled task stops
                        // before opening the next file.
                        if (isCancelled())
                        {
                            return RESULT_CANCELLED;
                        }
                        try
                        {
                            contentUrl = mSpineHrefList.get(i);
                            if (LOCAL_LOGV) Debug.log(TAG, "FindTask " + contentUrl);
    
                            // A fresh handler per chapter, so counts and excerpts never carry
                            // over; the reader itself is reused for every file.
                            XhtmlMatchCountHandler xmlHandler = new XhtmlMatchCountHandler(searchString);
    
                            xr.setContentHandler(xmlHandler);
                            // Content paths are relative to the package folder, so each spine href
                            // is resolved under mOpfDir in the app assets.
                            InputStream input = am.open(mOpfDir + "/" + contentUrl);
                            try {
                                xr.parse(new InputSource(input));
                            } finally {
                                input.close();
                            }
                            
                            // The handler fills mCount and mMapList in endDocument, so both are
                            // final once parse returns.
                            count = xmlHandler.mCount;
                            Log.v(TAG, "Count matches: '" + searchString + "' " + count);
                            if (0 != count)
                            {
                                Map<String, String> item = new HashMap<String, String>();
                                // The group title is the nearest TOC label at or before this
                                // chapter, or empty when none exists.
                                int index = getTocIndex(i);
                                item.put("spineIndex", String.valueOf(i));
                                item.put("title", index != -1 ? mTocLabelList.get(index) : "");
                                item.put("matches", count + getString(R.string.find_activity_matches));
                                // Added in the same step as the child rows, so group i and child
                                // list i stay paired, on the UI thread that lays out the list and
                                // before the progress tick that notifies it.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        mGroupData.add(item);
                                        mChildData.add(xmlHandler.mMapList);
                                    }
                                });
                                publishProgress(true);
                            }
                            else
                            {
                                publishProgress(false);
                            }
                            
                        }
                        catch (FileNotFoundException fnfe)
                        {
                            // Even if we can't open this file, try the rest
                            fnfe.printStackTrace();
                        }
                        catch (SAXException e)
                        {
                            // Even if we can't open this file, try the rest
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            // Even if we can't open this file, try the rest
                            e.printStackTrace();
                        }
                    }
                }
                catch (ParserConfigurationException pce)
                {
                    // Parser setup failures end the scan with no chapters searched; the task still
                    // reports success.
                    pce.printStackTrace();
                }
                catch (SAXException e)
                {
                    e.printStackTrace();
                }
                // onPostExecute decides what to show only from whether any group was added, not
                // from this code.
                result = RESULT_SUCCESS;
            }
            else
            {
                result = RESULT_FAILED;
            }
            return result;
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls onCancelled instead of onPostExecute after a cancel, so the progress
            // bars are hidden here.
            super.onCancelled();
            setProgressBarVisibility(false);
            setProgressBarIndeterminateVisibility(false);
        }

        @Override
        public void onPostExecute(Integer result) {
            setProgressBarVisibility(false);
            setProgressBarIndeterminateVisibility(false);
            // Runs on the UI thread after every posted add, so an empty group list means no
            // chapter matched.
            if (0 == mGroupData.size())
            {
                showNoMatchFound();
            }
        }
    }
    
    /**
     * Collects the body text of an xHTML content-document and records every
     * case-insensitive match of the search string together with its surrounding text.
     */
    private class XhtmlMatchCountHandler extends DefaultHandler {
        private static final boolean LOCAL_LOGV = false;
        private static final String TAG = "XhtmlMatchCountHandler";    
        /**
         * Number of characters of context taken on each side of a match before widening to whole
         * words.
         */
        private static final int TEXT_RANGE = 35;
        
        // Object State
        private StringBuilder mBuilder;
        private String mSearchString;
        /**
         * Text is collected only between the body start and end tags, so head content such as the
         * title is never searched.
         */
        private boolean inBody;
        
        // Return data
        int mCount;
        /**
         * One map per match in text order, with prefix, middle and suffix keys read by
         * getChildView.
         */
        List<Map<String, String>> mMapList;
        
        XhtmlMatchCountHandler (String searchString)
        {
            mCount = 0;
            mMapList = new ArrayList<Map<String, String>>();
            
            mSearchString = searchString;
            inBody = false;

            mBuilder = new StringBuilder();
        }

        @Override
        public void startDocument() throws SAXException
        {
            super.startDocument();
        }

        @Override
        public void startElement
        (
                String namespaceURI, 
                String localName,
                String qName, 
                Attributes atts
        ) throws SAXException
        {
            super.startElement(namespaceURI, localName, qName, atts);
            // Inside the body every tag boundary adds a space, so words from adjacent elements
            // such as two paragraphs do not run together.
            if (inBody)
            {
                mBuilder.append(" ");
            }
            else if (localName.equals("body"))
            {
                inBody = true;
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException
        {
            super.characters(ch, start, length);
            if (inBody)
            {
                mBuilder.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String namespaceURI, String localName,
                String qName) throws SAXException
        {
            super.endElement(namespaceURI, localName, qName);
            if (inBody)
            {
                mBuilder.append(" ");
            }
            // Checked after the space is added, so the closing body tag also appends one before
            // collection stops.
            if (localName.equals("body"))
            {
                inBody = false;
            }
        }

        @Override
        public void endDocument() throws SAXException
        {
            super.endDocument();
            int start;
            int end;
            int count = 0;
            int length;
            int index = 0;
            // Matching runs on lower-cased copies, while excerpts are cut from the original text
            // so the displayed match keeps its case.
            String search = mSearchString.toLowerCase();
            final String text = mBuilder.toString();
            String field = mBuilder.toString().toLowerCase();
            length = text.length();
            while (0 <= (index = field.indexOf(search, index)))
            {
                count++;
                // Example: a match at index 100 starts the context at 65, then moves left until
                // the preceding character is whitespace or the text starts.
                start = Math.max(index - TEXT_RANGE, 0);

                // Move the start of the context back to the beginning of a word
                while (start > 0 && !Character.isWhitespace(text.charAt(start - 1)))
                {
                    start--;
                }

                // Move the end of the context forward towards the end of a word
                end = Math.min(index + search.length() + TEXT_RANGE, length);
                // The end likewise starts TEXT_RANGE past the match, capped at the text length,
                // and moves right to the next whitespace.
                while (end < length && !Character.isWhitespace(text.charAt(end)))
                {
                    end++;
                }
                
                Map<String, String> item = new HashMap<String, String>();
                // An ellipsis marks a prefix that does not reach the start of the text. Runs of
                // whitespace, such as line breaks from the markup, are collapsed to single spaces.
                item.put("prefix", (0 != start
                          ? "..."
                          : "") + text.substring(start, index).replaceAll("[\\s]+", " "));
                item.put("middle", text.substring(index, index + search.length()));
                // The suffix always ends with an ellipsis, even when it reaches the end of the
                // text.
                item.put("suffix", text.substring(index + search.length(), end).replaceAll("[\\s]+", " ") + "...");
                mMapList.add(item);
                // Resuming after the match means overlapping hits are not counted: "aa" in "aaa"
                // counts once.
                index += search.length();
            }
            mCount = count;
        }

    }

}
