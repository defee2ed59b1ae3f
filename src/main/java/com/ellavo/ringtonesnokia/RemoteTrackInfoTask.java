package com.ellavo.ringtonesnokia;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's status page (scheme://host:port/7.html) and parses its stats line.
 * On a failure it calls onInfoError with the stream URL (-1: not a stats line, -2: I/O error,
 * -3: no status page for this URL, or the HTTP status), then onInfoLoaded with the empty stats.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, TrackInfo2> implements TrackInfoLoader {
	public interface RemoteInfoCallback {
		void onInfoLoaded(TrackInfo2 info);

		void onInfoError(String url, int errorCode);
	}

	private final RemoteInfoCallback callback;
	private String url;
	private int errorCode;

	public RemoteTrackInfoTask(RemoteInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo2 doInBackground(String... params) {
		url = params[0];
		Uri stream = Uri.parse(url);
		String scheme = stream.getScheme();
		if (stream.getHost() == null || !("http".equals(scheme) || "https".equals(scheme))) {
			return fail(-3);
		}
		HttpURLConnection connection = null;
		try {
			int port = stream.getPort() != -1 ? stream.getPort() : 80;
			connection = (HttpURLConnection) new URL(scheme, stream.getHost(), port, "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// Such servers send the stream itself, not the page, to agents that aren't browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			if (code == 404 || (type != null && type.startsWith("audio/"))) {
				return fail(-3);
			} else if (code != 200) {
				return fail(code);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; page.size() < 8192 && (n = in.read(buffer)) != -1; ) {
				page.write(buffer, 0, n);
			}
			in.close();
			String[] fields = page.toString("ISO-8859-1").replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				return fail(-1);
			}
			int[] numbers = new int[6];
			for (int i = 0; i < 6; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
			return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
					Html.fromHtml(fields[6]).toString());
		} catch (NumberFormatException e) {
			return fail(-1);
		} catch (IOException e) {
			return fail(-2);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private TrackInfo2 fail(int code) {
		errorCode = code;
		return null;
	}

	@Override
	protected void onPostExecute(TrackInfo2 info) {
		if (info == null) {
			callback.onInfoError(url, errorCode);
			info = TrackInfo2.empty();
		}
		callback.onInfoLoaded(info);
	}
}
