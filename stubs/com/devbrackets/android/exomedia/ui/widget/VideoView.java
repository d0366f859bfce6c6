// Stand-in for ExoMedia 4.x's VideoView (com.devbrackets.android:exomedia 4.x, not served; 5.0 renamed the API):
// hands on to the platform's android.widget.VideoView (setVideoURI, start) and adapts the prepared listener.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class VideoView extends android.widget.VideoView {
    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        super.setOnPreparedListener(mediaPlayer -> listener.onPrepared());
    }
}
