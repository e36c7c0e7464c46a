/*
 * Plays the video whose address arrives in the intent extra "url", with a standard MediaController
 * attached to the VideoView. The activity closes itself when playback completes or when the player
 * reports an error.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.board.TopicView;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class VideoDialog extends Activity {

	public static Logger log = Logger.getLogger(TopicView.class);

	private VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ResourceIds.LayoutIds.video_dialog);
		videoView = (VideoView) findViewById(ResourceIds.ItemIds.video_view);
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {

				try {
					log.error("An error occured while video playback, what:" + what + ", extra: " + extra);
					mp.stop();
				} catch (Exception e) {
					log.error("Could not stop media player, reason: " + e);
				} finally {
					finish();
				}

				return true;
			}
		});
		playVideo(getIntent().getStringExtra("url"));
	}

	private void playVideo(String uri) {
		// A missing "url" extra plays nothing and leaves the activity open.
		if (uri != null) {
			try {
				// Logs only the part before the last "?", so for "v/clip.mp4?sig=x" only
				// "v/clip.mp4" is written.
				log.info("Start video playback from: " + StringUtils.substringBeforeLast(uri, "?"));
				videoView.setVideoURI(Uri.parse(uri));
				MediaController mc = new MediaController(videoView.getContext());
				mc.setAnchorView(videoView);

				videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						finish();
					}
				});

				videoView.setMediaController(mc);
				videoView.start();
			} catch (Exception e) {
				// A failure while setting up playback is only logged, and the activity stays open.
				log.error("Could not play video, reason: " + e);
			}
		}
	}
}
