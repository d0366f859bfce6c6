/*
 * Robolectric tests for two video player activities. Each test opens a player through its static
 * launch helper from a plain caller activity, then builds the player from the intent that helper
 * started and inspects its VideoView through a shadow. The shadow records, in static fields, which
 * prepared and completion listeners the view had when setVideoURI was called, so the tests can
 * check that listeners are set before the URI. One player must play at once and finish on
 * completion, the other must wait for the prepared callback, and both must fail to build when the
 * url extra is missing or null.
 */
package de.seltatec.android.view.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

import eu.toa.toaeurope.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoPlayerTest.ListenerAtUriShadow.class)
public class VideoPlayerTest {

    /** Records which listeners the view already had when the URI was set. */
    @Implements(VideoView.class)
    public static class ListenerAtUriShadow extends ShadowVideoView {
        /**
         * Static fields let the test read values captured inside the activity's setup. Each
         * setVideoURI call overwrites them, so they hold what the most recent call saw.
         */
        static MediaPlayer.OnPreparedListener prepared;
        static MediaPlayer.OnCompletionListener completion;

        @Implementation
        @Override
        protected void setVideoURI(Uri uri) {
            // Both listeners are read before calling super, so they show what was registered
            // before the URI, not after.
            prepared = getOnPreparedListener();
            completion = getOnCompletionListener();
            super.setVideoURI(uri);
        }
    }

    /**
     * Set up fully so the launch helpers can start activities from it; its shadow then queues each
     * started intent for startedIntent() to pop.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    private String localVideo() throws Exception {
        File file = new File(caller.getCacheDir(), "clip.mp4");
        // Only a real file under the cache directory is needed; the tests compare the URI string,
        // not the contents.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return Uri.fromFile(file).toString();
    }

    private Intent startedIntent() {
        // Pops the oldest started intent not yet read; assertNotNull fails the test if the launch
        // helper started nothing.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void videoPlayerPlaysTheUrlAtOnceAndFinishesOnCompletion() throws Exception {
        String url = localVideo();
        VideoPlayerActivity.launch(caller, url);
        Intent intent = startedIntent();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());

        // Building with the started intent hands the url extra to onCreate exactly as the launch
        // helper set it.
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView view = activity.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(view);
        assertEquals(url, shadow.getVideoURIString());
        // The activity itself must already be the completion listener when the URI is set.
        assertEquals(activity, ListenerAtUriShadow.completion);
        assertTrue(view.isPlaying());

        // The completion listener is called with a null player, so the activity must not need the
        // player in this callback.
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hslPlayerStartsWhenPrepared() throws Exception {
        String url = localVideo();
        HSLVideoPlayerActivity.launch(caller, url);
        HSLVideoPlayerActivity activity = Robolectric.buildActivity(HSLVideoPlayerActivity.class, startedIntent()).setup().get();
        VideoView view = activity.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(view);
        assertEquals(url, shadow.getVideoURIString());
        assertNotNull(ListenerAtUriShadow.prepared);
        // Unlike the first player, this one may not start before the prepared callback fires.
        assertFalse(view.isPlaying());

        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(view.isPlaying());
    }

    @Test
    public void bothThrowWithoutUrlExtra() {
        // Launching with a null url still starts an intent, and a copy of it supplies the "extra
        // present but null" case.
        VideoPlayerActivity.launch(caller, null);
        Intent nullUrl = startedIntent();
        for (Class<? extends Activity> cls : new Class[] {VideoPlayerActivity.class, HSLVideoPlayerActivity.class}) {
            // For each class there are two intents: one with no extra at all, and one copied from
            // the launched intent with its url extra null and its class retargeted.
            for (Intent intent : new Intent[] {new Intent(caller, cls), new Intent(nullUrl).setClass(caller, cls)}) {
                Throwable t = assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(cls, intent).setup());
                // Lifecycle failures can come back wrapped, so the cause chain is walked until it
                // reaches an IllegalArgumentException or ends, and the message is checked on
                // whichever throwable the walk stops at.
                while (!(t instanceof IllegalArgumentException) && t.getCause() != null) {
                    t = t.getCause();
                }
                assertEquals("Must set url extra parameter in intent.", t.getMessage());
            }
        }
    }
}
