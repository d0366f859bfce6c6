/*
 * Draws a row of short line segments, one per adapter item, centred near the bottom of a paging
 * RecyclerView, and highlights the segment of the first visible item. getItemOffsets reserves
 * indicatorOffset pixels below each item for that row. onDrawOver first draws every segment in the
 * unselected colour. It then measures how far the first visible item has scrolled and paints the
 * selected colour over it, shifting part of the highlight onto the next segment during a swipe.
 * The single Paint is shared, so each draw method sets its colour before drawing.
 */
package de.seltatec.android.view.common.recyclerview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {


    /**
     * The sizes below are dp values converted to pixels with the system density when the class
     * loads. With density 2, for example, the offset and segment length are 32 px and the stroke
     * is 4 px.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;

    private final int indicatorOffset = (int) (16 * density);

    private final float strokeWidth = 2 * density;
    private final float dotSize = 16 * density;

    private final float dotSpacing = 4 * density;
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private int selectedColor = Color.WHITE;
    /**
     * ARGB colour value: a partly transparent white.
     */
    private int unselectedColor = 0x66ffffff;


    private final Paint paint;

    public LinePagerIndicatorDecoration() {

        paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

    }

    private void drawSelected(Canvas c, float startX, float startY, int activePosition, float nextItemPercentageVisibility, int childCount) {
        paint.setColor(selectedColor);

        float dotWidthWithSpacing = dotSize + dotSpacing;
        float verticalOffset = startY;

        // Zero means the page rests exactly in place, so the whole active segment is drawn.
        if (nextItemPercentageVisibility == 0.0f) {
            float left = startX + (dotWidthWithSpacing * activePosition);
            float right = left + dotSize;
            c.drawLine(left, verticalOffset, right, verticalOffset, paint);
        } else {
            // Example: dotSize 32 and visibility 0.25 give 8 px. That much is cut from the start
            // of the active segment and drawn at the start of the next one.
            float holeStartFraction = dotSize * nextItemPercentageVisibility;

            // draw the remaining part of the selected item
            float left = startX + (dotWidthWithSpacing * activePosition) + holeStartFraction;
            float right = startX + (dotWidthWithSpacing * activePosition) + dotSize;
            c.drawLine(left, verticalOffset, right, verticalOffset, paint);

            // if there is a next item, draw the start of its line
            if (activePosition < childCount - 1) {

                left = startX + (dotWidthWithSpacing * activePosition) + dotWidthWithSpacing;
                right = left + holeStartFraction;
                c.drawLine(left, verticalOffset, right, verticalOffset, paint);
            }
        }
    }

    private void drawUnselected(Canvas c, float startX, float startY, int childCount) {
        paint.setColor(unselectedColor);

        float dotWidthWithSpacing = dotSize + dotSpacing;
        float left = startX;

        float top = startY;
        float right;

        // draw the whole line of not selected items
        for (int j = 0; j < childCount; j++) {
            right = (left + dotSize);
            c.drawLine(left, top, right, top, paint);
            left += dotWidthWithSpacing;
        }
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only the bottom is set, leaving space under each item for the indicator row.
        outRect.bottom = indicatorOffset;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        RecyclerView.Adapter adapter = parent.getAdapter();
        int childCount = adapter.getItemCount();
        // Example: 3 items, dotSize 32 and spacing 8 give 96 + 16 = 112 px. startX centres that
        // width, and startY lies in the middle of the reserved bottom strip.
        float itemsWidth = (childCount * dotSize) + (Math.max(0, childCount - 1) * dotSpacing);
        float startX = (parent.getWidth() - itemsWidth) / 2f;
        float startY = parent.getHeight() - indicatorOffset / 2f;

        drawUnselected(c, startX, startY, childCount);

        // find active page (which should be highlighted)
        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        // The first visible item is taken as the active page; without one, only the unselected row
        // is drawn.
        int activePosition = layoutManager.findFirstVisibleItemPosition();
        if (activePosition == RecyclerView.NO_POSITION) {
            return;
        }

        // find offset of active page (if the user is scrolling)
        View activeChild = layoutManager.findViewByPosition(activePosition);
        int left = activeChild.getLeft();
        int width = activeChild.getWidth();

        // on swipe the active item will be positioned from [-width, 0]
        // interpolate offset for smooth animation
        float progress = interpolator.getInterpolation(left * -1 / (float) width);

        drawSelected(c, startX, startY, activePosition, progress, childCount);
    }

}
