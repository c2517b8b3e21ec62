/*
 * The path bar of DMSAddShare: a horizontal list of PathAdapter's crumbs, which android.widget.Gallery
 * already is (D-pad selection, getSelectedItem, item clicks). enableSelection shows the selected crumb
 * in PathAdapter's focus colour while the bar has the focus, and all crumbs in the normal colour
 * otherwise.
 */
package com.eltavan.mediacenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

public class HorizontialListView extends Gallery {

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enableSelection(final boolean enable) {
		OnItemSelectedListener marker = new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				for (int n = 0; n < getChildCount(); n++)
					((PathAdapter) getAdapter()).setSelection(getFirstVisiblePosition() + n, getChildAt(n),
						(enable && getChildAt(n) == view) ? 1 : 0);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		setOnItemSelectedListener(marker);
		marker.onItemSelected(this, getSelectedView(), getSelectedItemPosition(), getSelectedItemId());
	}
}
