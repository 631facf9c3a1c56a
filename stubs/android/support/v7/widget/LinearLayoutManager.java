/*
 * Stand-in for the support library's LinearLayoutManager: the rows of its RecyclerView stand in
 * one column; it scrolls to a row and finds the first row shown whole.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		recyclerView.setSelection(position);
	}

	/**
	 * The first row that lies wholly inside the list's padded bounds, or NO_POSITION.
	 */
	public int findFirstCompletelyVisibleItemPosition() {
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			View row = recyclerView.getChildAt(i);
			if (row.getTop() >= recyclerView.getPaddingTop()
					&& row.getBottom() <= recyclerView.getHeight() - recyclerView.getPaddingBottom()) {
				return recyclerView.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
