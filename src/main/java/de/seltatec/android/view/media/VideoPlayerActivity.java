/*
 * Plays a video with the platform VideoView, adds a MediaController for on-screen controls and
 * closes itself when playback completes. launch passes the address as the "url" extra, which
 * onCreate requires.
 */
package de.seltatec.android.view.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import eu.toa.toaeurope.R;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

    public static void launch(Context context, String url) {
        Intent i = new Intent(context, VideoPlayerActivity.class);
        i.putExtra("url", url);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        final VideoView videoView = findViewById(R.id.videoView);
        String url = null;
        if (this.getIntent().getExtras() != null) {
            url = this.getIntent().getExtras().getString("url");

            if (url != null) {
                // The controller, completion listener and source are all set before start, so
                // playback begins at once and the end of the video reaches onCompletion.
                MediaController mediaController = new MediaController(this);
                videoView.setMediaController(mediaController);
                videoView.setOnCompletionListener(this);
                videoView.setVideoURI(Uri.parse(url));
                videoView.start();
            }
        }
        // Creation fails with an exception when the intent carries no extras or no "url" string.
        if (url == null) {
            throw new IllegalArgumentException("Must set url extra parameter in intent.");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.finish();
    }

}
