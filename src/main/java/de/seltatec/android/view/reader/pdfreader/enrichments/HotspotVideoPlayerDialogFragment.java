/*
 * Plays the media of the hotspot in app.lastHotspot inside a dialog. A HotspotVideoPlayer's MP4
 * plays in a VideoView with a fullscreen button. Any other hotspot is treated as a
 * HotspotAudioPlayer and plays through a MediaPlayer driven by a single play/pause button.
 * onCreateView resolves the file to an online or local URI, shows only the controls for that mode
 * and starts playback once the player reports it is prepared. onDetach releases the audio player
 * and clears the field.
 */
package de.seltatec.android.view.reader.pdfreader.enrichments;

import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.VideoView;

import de.seltatec.android.domain.book.hotspots.HotspotAudioPlayer;
import de.seltatec.android.domain.book.hotspots.HotspotVideoPlayer;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.view.common.DefaultDialogFragment;
import de.seltatec.android.view.media.VideoPlayerActivity;

import svg.SvgLoader;

import eu.toa.toaeurope.R;

import java.io.IOException;

public class HotspotVideoPlayerDialogFragment extends DefaultDialogFragment {

	private VideoView videoView;
	private MediaPlayer audioPlayer;
	private ImageButton playPauseButton;
	private BitmapDrawable playIcon;
	private BitmapDrawable pauseIcon;

	/**
	 * No arguments are stored; which media plays is decided from app.lastHotspot in onCreateView.
	 */
	public static HotspotVideoPlayerDialogFragment newInstance() {
		HotspotVideoPlayerDialogFragment fragment = new HotspotVideoPlayerDialogFragment();

		// Apply arguments
		Bundle args = new Bundle();		
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		File file;
		String title;
		// Anything that is not a video hotspot is cast to HotspotAudioPlayer, so the dialog must
		// only be opened for one of these two types.
		if(app.lastHotspot instanceof HotspotVideoPlayer){
			file = ((HotspotVideoPlayer)app.lastHotspot).getFileMP4();
			title = "Video";
		} else {
			file = ((HotspotAudioPlayer)app.lastHotspot).getFile();
			title = "Audio";
		}

		final Uri uri;
		// Only ONLINE files stream from their URL; every other location resolves to
		// downloadDirectory/bookId/fileName on disk.
		if (file.getLocation() == File.Location.ONLINE) {
			uri = Uri.parse(file.getUrl());
		} else {
			uri = Uri.fromFile( new java.io.File((app.downloadDirectory+"/"+app.lastBookId)+"/"+file.getFileName() ));
		}

		View view = inflateDialogView(inflater, container, savedInstanceState, R.layout.reader_video_dialog, title);

		videoView = (VideoView) view.findViewById(R.id.video_view);

		// This places the video's surface above the dialog window, so frames are not hidden behind
		// it.
		videoView.setZOrderOnTop(true);

		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar_video);

		Button fullscreenButton = (Button) view.findViewById(R.id.button_video_fullscreen);
		playPauseButton = (ImageButton) view.findViewById(R.id.imagebutton_audio_playpause);

		if(app.lastHotspot instanceof HotspotVideoPlayer) {
			playPauseButton.setVisibility(View.GONE);

			fullscreenButton.setVisibility(View.VISIBLE);

			fullscreenButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The fullscreen activity receives the same resolved URI as a string, whether
					// it is online or local.
					VideoPlayerActivity.launch(getActivity(), uri.toString());
				}
			});			

			videoView.setVideoURI(uri);
			videoView.requestFocus();

			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Video playback begins automatically as soon as the VideoView is ready, with
					// no user tap.
					videoView.start();
				}
			});	
		} else {

			try {
			    playIcon = SvgLoader.load(getActivity().getAssets(), "icon_player_play.svg", 0, 0).toDrawable(getActivity());
			    pauseIcon = SvgLoader.load(getActivity().getAssets(), "icon_player_pause.svg", 0, 0).toDrawable(getActivity());
			} catch (IOException ex) {
			}
			playPauseButton.setImageDrawable(playIcon);
			playPauseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The button toggles on the player's live state: pausing shows the play icon,
					// and starting shows the pause icon.
					if(audioPlayer.isPlaying()) {
						audioPlayer.pause();
						playPauseButton.setImageDrawable(playIcon);
					} else {
						playPauseButton.setImageDrawable(pauseIcon);
						audioPlayer.start();
					}
				}
			});
			
			playPauseButton.setVisibility(View.VISIBLE);
			fullscreenButton.setVisibility(View.GONE);
			videoView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);

			try {
				// prepareAsync() keeps an online file's loading off the UI thread; playback starts
				// and the button shows pause once it is prepared. Any failure is only logged and the
				// button stays visible.
				audioPlayer = new MediaPlayer();
				audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				audioPlayer.setDataSource(getActivity(), uri);	
				audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// At the end of the track the icon returns to play, so the next tap calls
						// start() again from the completed state.
						playPauseButton.setImageDrawable(playIcon);
					}
				});

				audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
					    playPauseButton.setImageDrawable(pauseIcon);
						mp.start();
					}
				});
				audioPlayer.prepareAsync();
			} catch (Exception e) {
				Log.e("SELTATEC", "could not play audio file: "+e.getMessage());
			} 
		}

		return view;
	}

	@Override
	public void onDetach() {
		// The player is null when the dialog showed video. Releasing it frees the native player,
		// and setting the field to null prevents a second release.
		if(audioPlayer!=null) {
			audioPlayer.release();
			audioPlayer = null;
		}
		super.onDetach();
	}
}
