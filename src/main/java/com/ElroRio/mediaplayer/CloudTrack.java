/*
 * Describes one file or folder entry, built from a PCS listing entry, a local File or a bare path,
 * and builds a streaming download link for its path. The PCS_File constructor runs the path
 * constructor first and then overwrites the name and size. Only the File constructor can set
 * playable, and MusicPlayer.play uses that flag to choose between direct playback and the download
 * link.
 */
package com.ElroRio.mediaplayer;

import com.baidu.api.PCS;
import com.baidu.api.PCS_File;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CloudTrack {
	private final String streamBaseUrl = "https://pcs.baidu.com/rest/2.0/pcs/stream";
	private boolean isMp3 = false;
	private boolean playable = false;
	private boolean directory = false;
	private String fileName = "";
	private String downloadUrl = "";
	private String path = "";
	private long fileSize = 0;

	public CloudTrack(PCS_File file) {
		// The path constructor runs first and sets the MP3 flag. The name is then replaced with
		// the entry's own name whatever its extension, and playable stays false.
		this(file.GetPath());
		fileName = file.GetFileName();
		fileSize = file.GetFileSize( );
		setDirectory(file.IsDir( ));
	}

	public CloudTrack(File file) {
		// A null or missing file keeps every default: empty name and path, size 0, and not
		// playable.
		if (null != file && file.exists()) {
			fileName = file.getName( );
			path = file.getAbsolutePath( );
			fileSize = file.length( );
			setDirectory(file.isDirectory( ));
			// Lowercasing matches any case, so "Song.Mp3" counts as MP3.
			if (file.getName( ).toLowerCase( ).endsWith(".mp3")) {
				setPlayable(true);
				isMp3 = true;
			}
		}
	}

	public CloudTrack(String path) {
		this.path = path;
		isMp3 = hasMp3Extension(path);
		if (isMp3) {
			// Only MP3 paths get a name: "/music/a.mp3" gives "a.mp3", and any other path leaves
			// the name empty.
			fileName = new File(path).getName( );
		}
	}

	/**
	 * The four suffixes cover every upper and lower case mix of ".mp3". The loop stops at the
	 * first match.
	 */
	private boolean hasMp3Extension(String path) {
		boolean rc = false;
		List<String> extensions = new ArrayList<String>( );
		extensions.add(".mp3");
		extensions.add(".MP3");
		extensions.add(".Mp3");
		extensions.add(".mP3");
		for (int i = 0; i < extensions.size( ); i++) {
			if (endsWithSuffix(path, extensions.get(i))) {
				rc = true;
				break;
			}
		}
		return rc;
	}

	private boolean endsWithSuffix(String str, String suffix) {
		return str.endsWith(suffix);
	}

	public void setPlayable(boolean playable) {
		this.playable = playable;
	}

	public boolean isMp3() {
		return isMp3;
	}

	public String getDownloadUrl() {
		String accessToken = PCS.AcceccToken( );
		try {
			// The link is rebuilt on every call from the current token. The path is URL-encoded,
			// so "/a b.mp3" becomes "%2Fa+b.mp3".
			downloadUrl = streamBaseUrl + "?method=download&access_token=" + accessToken + "&path=" + URLEncoder.encode(path, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace( );
		}
		return downloadUrl;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean getPlayable() {
		return playable;
	}

	public String getPath() {
		return path;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long getFileSize() {
		return fileSize;
	}

}
