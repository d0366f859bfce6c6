package de.seltatec.android.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A cover image whose height follows its width: height = width * imageRatio. Without a positive
 * ratio (none set, or a missing cover aspect ratio setting) it measures like a plain ImageView.
 */
public class CoverImageView extends ImageView {

    private float imageRatio = 0;

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (imageRatio > 0) {
            setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredWidth() * imageRatio));
        }
    }
}
