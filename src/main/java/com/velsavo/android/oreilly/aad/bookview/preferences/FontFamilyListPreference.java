package com.velsavo.android.oreilly.aad.bookview.preferences;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * The font family list. Its dialog shows each font through FontFamilySingleChoiceAdapter, with the
 * current value checked; picking a row stores that value.
 */
public class FontFamilyListPreference extends ListPreference {

	public FontFamilyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(Builder builder) {
		final CharSequence[] entryValues = getEntryValues();
		int currentValueIndex = findIndexOfValue(getValue());
		builder.setSingleChoiceItems(new FontFamilySingleChoiceAdapter(getContext(), getEntries(),
				entryValues, currentValueIndex), currentValueIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = entryValues[which].toString();
						if (callChangeListener(value)) {
							setValue(value);
						}
						dialog.dismiss();
					}
				});
		builder.setPositiveButton(null, null);
	}
}
