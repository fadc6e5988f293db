/*
 * Supplies the rows of a table-of-contents list, one per label. Labels and nesting depths are
 * parallel lists indexed by row position. Each row's depth picks its text size and left indent,
 * and the row at the current position is drawn highlighted.
 */
package com.velsavo.android.oreilly.aad.bookview;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velsavo.android.oreilly.aad.R;

import java.util.ArrayList;
import java.util.List;

public class TocListAdapter extends BaseAdapter {
    
    // UI state
    private LayoutInflater mInflater;
    /**
     * -1 matches no row, so nothing is highlighted until a position is set.
     */
    private int mCurrentPosition = -1;
    private int mHighlightColor;
    
    // Data
    private ArrayList<String> mTocLabelList;
    private ArrayList<Integer> mTocDepthList;
    
    public TocListAdapter(Context context)
    {
        init(context);
        mTocLabelList = new ArrayList<String>();
        mTocDepthList = new ArrayList<Integer>();
    }

    public TocListAdapter(Context context, List<String> tocLabelList, List<Integer> tocDepthList)
    {
        init(context);
        // The given lists are copied, so later changes to the caller's lists do not reach the
        // adapter; the depth list must be at least as long as the label list.
        mTocLabelList = new ArrayList<String>(tocLabelList);  
        mTocDepthList = new ArrayList<Integer>(tocDepthList);
    }

    public TocListAdapter(Context context, List<String> tocLabelList, List<Integer> tocDepthList, int currentPosition)
    {
        init(context);
        mTocLabelList = new ArrayList<String>(tocLabelList);
        mTocDepthList = new ArrayList<Integer>(tocDepthList);
        mCurrentPosition = currentPosition;
    }
    
    private void init(Context context)
    {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The highlight colour is resolved once from resources and reused for every row.
        mHighlightColor = context.getResources().getColor(R.color.translucent_dark);
    }
    
    public void setCurrentPosition(int currentPosition)
    {
        // Only stored; the highlight moves when the list next calls getView for the affected rows.
        mCurrentPosition = currentPosition;
    }
    
    @Override
    public int getCount() {
        return mTocLabelList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTocLabelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call rather than reusing convertView, so rows never carry
        // another row's padding or highlight.
        View view = mInflater.inflate(R.layout.book_view_toc_list_row, null);
        TextView text = (TextView)view.findViewById(R.id.book_view_toc_list_row_text);
        text.setText(mTocLabelList.get(position));
        int depth = mTocDepthList.get(position);
        // Deeper entries get smaller text and more left indent: depth 0 is 20 with 10 px padding,
        // 1 is 16 with 30 px, 2 is 13 with 50 px, and any deeper level is 13 with 70 px. A
        // negative depth keeps the layout defaults.
        if (depth == 0)
        {
            text.setTextSize(20);
            text.setPadding(10, 10, 10, 10);
        }
        else if (depth == 1)
        {
            text.setTextSize(16);
            text.setPadding(30, 10, 10, 10);
        }
        else if (depth == 2)
        {
            text.setTextSize(13);
            text.setPadding(50, 10, 10, 10);
        }
        else if (depth > 2)
        {
            text.setTextSize(13);
            text.setPadding(70, 10, 10, 10);
        }
        // Only the row matching the stored position is recoloured; others keep the layout's
        // colours.
        if (position == mCurrentPosition)
        {
            text.setBackgroundColor(mHighlightColor);
            text.setTextColor(Color.WHITE);
        }
        return view;
    }
}
