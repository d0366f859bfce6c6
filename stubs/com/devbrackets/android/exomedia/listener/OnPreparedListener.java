// Stand-in for ExoMedia 4.x's OnPreparedListener (com.devbrackets.android:exomedia 4.x, not served; 5.0 renamed
// the API): told when the video is ready to play.
package com.devbrackets.android.exomedia.listener;

public interface OnPreparedListener {
    void onPrepared();
}
