/*
 * Item decoration that gives every item a right offset of a fixed pixel spacing and no offset on
 * the other sides. The spacing is passed in directly or read from a dimension resource.
 */
package de.seltatec.android.view.common.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ItemRightOffsetDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public ItemRightOffsetDecoration(int spacing) {
        this.spacing = spacing;
    }

    public ItemRightOffsetDecoration(Context context, int itemOffsetId) {
        this(context.getResources()
                .getDimensionPixelSize(itemOffsetId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // set overwrites whatever the superclass wrote into outRect, so only the right offset
        // remains.
        outRect.set(0, 0, spacing,0);
    }
}
