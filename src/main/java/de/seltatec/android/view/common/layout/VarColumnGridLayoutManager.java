/*
 * Grid layout manager that recomputes its span count from the current width before every layout
 * pass. The width is divided by the fixed column width, falling back to the minimum span count
 * when that yields one column or fewer.
 */
package de.seltatec.android.view.common.layout;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class VarColumnGridLayoutManager extends GridLayoutManager {
	private int columnWidth;
	private int minSpanCount;
	
	public VarColumnGridLayoutManager(Context context, int columnWidth, int minSpanCount) {
		super(context, 1);
		this.columnWidth = columnWidth;
		this.minSpanCount = minSpanCount;
	}

	private void updateSpanCount() {
		int spanCount = getWidth() / columnWidth;
		int newSpanCount;
		// Any result of 0 or 1 counts as too narrow. For example, width 700 with columnWidth 300
		// gives 2 spans, while width 250 gives 0 and minSpanCount is used.
		if(spanCount <=1){
			newSpanCount = minSpanCount;
		}else{
			newSpanCount=spanCount;
		}
		setSpanCount(newSpanCount);
	}
	
	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		updateSpanCount();
		super.onLayoutChildren(recycler, state);
	}

}
