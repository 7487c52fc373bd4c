/*
 * Wraps one MediaPlayer as a process-wide singleton. The private constructor, run on the first
 * getInstance call, starts a local proxy server on port 8080 and a 200 ms progress timer. play
 * sends playable tracks straight to the player. For other tracks it builds a download link, first
 * initializing PCS when the token is empty, then has the proxy resolve the link on a new thread
 * and starts playback with the result. Progress and buffering reports go to one listener, and
 * previous and next step through the static playlist relative to currentTrack.
 */
package com.ElroRio.mediaplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ElroRio.util.Logger;
import com.ElroRio.util.TimedTrigger;
import com.baidu.api.PCS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicPlayer {
	private static MusicPlayer instance = null;
	/**
	 * The list is static, so setPlaylist replaces it for the single instance.
	 */
	private static List<CloudTrack> playlist = new ArrayList<CloudTrack>( );
	private MediaPlayer mediaPlayer = new MediaPlayer( );
	private CloudTrack currentTrack = null;
	private ProxyServer proxyServer = null;
	private String currentUrl = "";
	private PlaybackListener listener = null;

	private MusicPlayer() {
		startProxyServer( );
		startProgressTimer( );
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener( ) {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (null != listener) {
					// Turns the buffered percentage into milliseconds: a 200000 ms track at 25%
					// reports 50000.
					listener.onBuffering(mp.getDuration( ) * percent / 100);
				}
			}
		});
	}

	public static MusicPlayer getInstance() {
		if (null == instance) {
			instance = new MusicPlayer( );
		}
		return instance;
	}

	private void resolveAndPlay(final String url) {
		// Resolving the link and starting playback run on a new thread, so play returns at once.
		new Thread(new Runnable( ) {
			@Override
			public void run() {
				// 调用代理服务器请求链接
				String sourceUrl = proxyServer.resolve(url);
				// 播放
				startPlayback(sourceUrl);
			}
		}).start( );
	}

	private void startPlayback(String url) {
		try {
			// reset returns a player that has already been used to the idle state, where a new
			// data source is allowed.
			mediaPlayer.reset( );
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(url);
			mediaPlayer.prepareAsync( );
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener( ) {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start( );
				}
			});
		} catch (IllegalArgumentException e) {
			e.printStackTrace( );
		} catch (SecurityException e) {
			e.printStackTrace( );
		} catch (IllegalStateException e) {
			e.printStackTrace( );
		} catch (IOException e) {
			e.printStackTrace( );
		}
	}

	private void startProgressTimer() {
		// Fires every 200 ms but reports only while audio is playing and a listener is set, so a
		// paused player sends no progress.
		new TimedTrigger(200).setCallback(new TimedTrigger.Callback( ) {

			@Override
			public void onTrigger(TimedTrigger trigger) {
				if (null != mediaPlayer) {
					if (mediaPlayer.isPlaying( ) && null != listener) {
						int totalTime = mediaPlayer.getDuration( );
						int currentTime = mediaPlayer.getCurrentPosition( );
						listener.onProgress(currentTime, totalTime);
						Logger.verbose("Timer-MusicPlayer", currentTime + "/" + totalTime);
					}
				}
			}

		});
	}

	private void startProxyServer() {
		proxyServer = new ProxyServer(8080);
		try {
			// A failed start is only printed, and construction carries on.
			proxyServer.start( );
		} catch (IOException e) {
			e.printStackTrace( );
		}
	}

	/**
	 * Both callbacks take times in milliseconds, taken from the MediaPlayer.
	 */
	interface PlaybackListener {
		public void onProgress(int currentTime, int totalTime);

		public void onBuffering(int time);
	}

	public void seekTo(int msec) {
		if (null != mediaPlayer) {
			mediaPlayer.seekTo(msec);
		}
	}

	public void play(CloudTrack track) {
		// An empty currentUrl marks playback by track rather than by playUrl.
		currentUrl = "";
		currentTrack = track;

		if (track.getPlayable( )) {// 音频文件
			startPlayback(track.getPath( ));
		} else {// 虚拟"音频文件"
			// When the token is empty, PCS is initialized first. The callback reads currentTrack
			// only when it completes, so a play call made in between wins.
			if (PCS.AcceccToken( ).equals("")) {
				PCS.init(new PCS.OnCompleteListener( ) {
					@Override
					public void OnComplete() {
						String url = currentTrack.getDownloadUrl( );
						resolveAndPlay(url);
					}
				});
			} else {
				String url = track.getDownloadUrl( );
				resolveAndPlay(url);
			}

		}
	}

	public void setListener(PlaybackListener listener) {
		this.listener = listener;
	}

	public void playUrl(String url) {
		currentUrl = url;
		startPlayback(url);
	}

	public void setPlaylist(List<CloudTrack> playlist) {
		this.playlist = playlist;
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying( );
	}

	public void resume() {
		if (!mediaPlayer.isPlaying( )) {
			mediaPlayer.start( );
		}
	}

	public void pause() {
		if (mediaPlayer.isPlaying( )) {
			mediaPlayer.pause( );
		}
	}

	/**
	 * Returns null when there is no current track, it is not in the playlist, or it is the first
	 * entry. Otherwise it plays the previous entry and returns it.
	 */
	public CloudTrack previous() {
		CloudTrack track = null;
		if (null != currentTrack && playlist.contains(currentTrack)) {
			int index = playlist.indexOf(currentTrack);
			if (index != 0) {
				currentTrack = playlist.get(index - 1);
				play(currentTrack);
				track = currentTrack;
			}

		}
		return track;
	}

	public CloudTrack next() {
		CloudTrack track = null;
		if (null != currentTrack && playlist.contains(currentTrack)) {
			int index = playlist.indexOf(currentTrack);
			// At the last entry nothing is played and null is returned; the list does not wrap
			// around.
			if (index != playlist.size( ) - 1) {
				currentTrack = playlist.get(index + 1);
				play(currentTrack);
				track = currentTrack;
			}

		}
		return track;
	}

	public CloudTrack getCurrentTrack() {
		return currentTrack;
	}
}
