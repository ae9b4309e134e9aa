package de.synevia.twion_m24.helpers;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewHelper {
	/**
	 * A ListView inside a ScrollView shows only one row. This sets its height to that of all rows
	 * and dividers, so every row shows and the outer view scrolls.
	 */
	public static void setListViewHeightBasedOnContent(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;

		int widthSpec = listView.getWidth() > 0
				? MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		if (adapter.getCount() > 1)
			totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
