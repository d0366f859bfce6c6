/*
 * Plays a streamed video with the ExoMedia VideoView: launch puts the address in an intent extra,
 * onCreate reads it back and passes it to the view, and onPrepared starts playback once the view
 * reports it is ready.
 */
package de.seltatec.android.view.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import eu.toa.toaeurope.R;

public class HSLVideoPlayerActivity extends Activity implements OnPreparedListener {

    private VideoView videoView;

    /**
     * Starts the activity from any context; the "url" key must match the one onCreate reads.
     */
    public static void launch(Context context, String url) {
        Intent i = new Intent(context, HSLVideoPlayerActivity.class);
        i.putExtra("url", url);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_hsl_view);
        this.videoView = findViewById(R.id.video_view);
        // The listener is registered before the source is set, so the prepared callback that
        // starts playback reaches this activity.
        this.videoView.setOnPreparedListener(this);

        String url = null;
        if (this.getIntent().getExtras() != null) {
            url = this.getIntent().getExtras().getString("url");

            if (url != null) {
                this.videoView.setVideoURI(Uri.parse(url));
            }
        }
        // A missing extras bundle or a missing "url" string both leave url null and end creation
        // with an exception.
        if (url == null) {
            throw new IllegalArgumentException("Must set url extra parameter in intent.");
        }
    }

    @Override
    public void onPrepared() {
        this.videoView.start();
    }

}
