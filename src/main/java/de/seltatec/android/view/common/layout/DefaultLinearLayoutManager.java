package de.seltatec.android.view.common.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Plain LinearLayoutManager whose only change is that supportsPredictiveItemAnimations always returns false; the constructors
 * pass everything straight to the superclass.
 */
public class DefaultLinearLayoutManager extends LinearLayoutManager {

	public DefaultLinearLayoutManager(Context context) {
		super(context);
	}

	public DefaultLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}

	public DefaultLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public boolean supportsPredictiveItemAnimations() {
		return false;
	}
}
