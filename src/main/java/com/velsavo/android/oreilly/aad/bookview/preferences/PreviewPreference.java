/*
 * Shows a live preview row on a settings screen. The constructor reads two boolean XML attributes,
 * and each time the row's view is bound, onBindView finds the PreviewWebView in the layout, gives
 * it a colour mode chosen from those flags and reloads its preview page.
 */
package com.velsavo.android.oreilly.aad.bookview.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.velsavo.android.oreilly.aad.R;
import com.velsavo.android.oreilly.aad.utilities.Debug;

public class PreviewPreference extends Preference {
	private static final String TAG = "PreviewPreference";
	
	private boolean mIsNightMode = false;
	private boolean mIsDayMode = false;
	
	public PreviewPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_layout_preview);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreviewPreference, 0, 0);
		mIsNightMode = a.getBoolean(R.styleable.PreviewPreference_nightMode, false);
		mIsDayMode = a.getBoolean(R.styleable.PreviewPreference_dayMode, false);
		// Recycling must come after both attribute reads, since the array is handed back to the
		// framework.
		a.recycle();
	}

	public PreviewPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		PreviewWebView web = (PreviewWebView) view.findViewById(R.id.preference_layout_preview_webview);
		if (web != null) {
			Debug.log(TAG, "onBindView()");
			try {
				// Exactly one flag set forces that theme; both set or neither set fall back to
				// NORMAL_MODE, where the stored night-theme preference decides the colours.
				if (mIsNightMode && !mIsDayMode) {
					web.setMode(PreviewWebView.NIGHT_MODE);
				} else if (mIsDayMode && !mIsNightMode) {
					web.setMode(PreviewWebView.DAY_MODE);
				} else {
					web.setMode(PreviewWebView.NORMAL_MODE);
				}
				web.setView();
			} catch (IllegalArgumentException e) {
				return;
			}
		}
	}
}
