/*
 * Supplies the rows of a single-choice list where each choice is shown in its own font: a WebView
 * draws the label styled with the matching value as its CSS font-family, and a CheckedTextView
 * marks the current choice. Entries and entry values are parallel arrays indexed by list position,
 * and the row count comes from entries alone. Rows are recycled through a ViewHolder kept in the
 * view's tag, so each call only refills the cached views.
 */
package com.velsavo.android.oreilly.aad.bookview.preferences;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.velsavo.android.oreilly.aad.R;

public class FontFamilySingleChoiceAdapter extends BaseAdapter {

	/**
	 * Taken from the context once in the constructor and reused for every row that has to be
	 * inflated.
	 */
	private LayoutInflater mInflater;
	private CharSequence[] mEntries;
	/**
	 * Must be at least as long as mEntries, since getView reads it at every position up to
	 * getCount.
	 */
	private CharSequence[] mEntryValues;
	/**
	 * Position of the checked row; -1 from the three-argument constructor matches no position, so
	 * no row is checked.
	 */
	private int mCurrentValueIndex;

	public FontFamilySingleChoiceAdapter(Context context, CharSequence[] entries, CharSequence[] entryValues) {
		this(context, entries, entryValues, -1);
	}
	
	public FontFamilySingleChoiceAdapter(Context context, CharSequence[] entries, CharSequence[] entryValues, int currentValueIndex) {
		super();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mEntries = entries;
		this.mEntryValues = entryValues;
		this.mCurrentValueIndex = currentValueIndex;
	}

	/**
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.mEntries.length;
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		// Returns the label text for the position, not its value.
		return this.mEntries[position].toString();
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A null convertView means no row can be recycled, so a new one is inflated and its child
		// views are looked up once and stored in the tag; later reuse just reads the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.select_dialog_font_family_singlechoice, null);
			holder = new ViewHolder();
			holder.webview = (WebView) convertView
					.findViewById(R.id.select_dialog_font_family_singlechoice_webview);
			holder.text = (CheckedTextView) convertView
					.findViewById(R.id.select_dialog_font_family_singlechoice_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Clears the page left by the row's previous use before the new label is loaded into a
		// recycled WebView.
		holder.webview.clearView();
		// The value becomes the CSS font-family and the label becomes the span text. The page is
		// parsed as HTML, which styles a bare span and takes a label with an ampersand.
		holder.webview
				.loadData(
						"<span style='font-size:20px; font-family:"
								+ this.mEntryValues[position].toString() + "'>"
								+ this.mEntries[position].toString()
								+ "</span>", "text/html", "UTF-8");
		// A transparent background lets the row's own background show behind the rendered label.
		holder.webview.setBackgroundColor(Color.TRANSPARENT);
		// Keeping the WebView out of focus leaves focus and clicks to the list row rather than the
		// embedded page.
		holder.webview.setFocusable(false);
		holder.webview.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		// Check the entry that is currently selected.
		if (position == this.mCurrentValueIndex) {
			holder.text.setChecked(true);
		} else {
			holder.text.setChecked(false);
		}
		
		return convertView;
	}

	/**
	 * Caches the two child views of one row so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		WebView webview;
		CheckedTextView text;
	}

}
