/*
 * Plays a track by id. play uses the attachment's value to ask for a play link, and the request
 * calls back OnResponse, where the body is parsed as a URI and played on this class's one
 * MediaPlayer. Errors are ignored. After release, any link that arrives is dropped.
 */
package com.ElroRio.mediaplayer;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.ElroRio.subject2.Attachment;
import com.obvatec.http.HttpRequest;
import com.obvatec.http.HttpResponse;

import java.io.IOException;

public class MusicUrlPlayer implements HttpRequest.HttpCallback {
	private Context context = null;
	private MediaPlayer mediaPlayer = new MediaPlayer();

	public MusicUrlPlayer(Context context) {
		this.context = context;
	}

	private void requestPlayUrl(String rid) {
		String url = "http://antiserver.kuwo.cn/anti.s?format=mp3%7Cmp3&type=convert_url&rid=" + rid + "&response=url";

		// The request object is not kept; its result comes back through this class's OnResponse or
		// OnError.
		new HttpRequest(url, this);
	}

	/**
	 * A failed lookup does nothing, so the player keeps its current state.
	 */
	@Override
	public void OnError(String errorMessage) {
	}

	@Override
	public void OnResponse(HttpResponse response) {
		// A link arriving after release has no player to go to.
		if (null == mediaPlayer) {
			return;
		}
		// The whole response body is used as the link.
		Uri uri = Uri.parse(response.getBody( ));
		try {
			// reset returns the player to the idle state, so a second play can set its data source.
			mediaPlayer.reset( );
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(context, uri);
			mediaPlayer.prepareAsync( );
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener( ) {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start( );
				}
			});
		} catch (IOException e) {
			e.printStackTrace( );
		}
	}

	public void release() {
		if (null != mediaPlayer) {
			if (mediaPlayer.isPlaying( )) {
				mediaPlayer.stop( );
			}
			mediaPlayer.release( );
			// Setting the player to null is what makes OnResponse drop links that arrive after
			// release.
			mediaPlayer = null;
			context = null;
		}
	}

	public void play(Attachment attachment) {
		requestPlayUrl(attachment.value);
	}

}
