/*
 * Handles one request at a time on a worker thread. It reads the sound, ringtone type and asset
 * folder from the intent, and uses store to copy the sound, from the app's assets or its URL, into
 * a public media folder. The resulting media store entry is then set as the device default. On
 * Android Q and later the entry is written through the content resolver while marked pending;
 * before Q the file is written directly and its row is replaced. The outcome is broadcast within
 * the app and shown as a toast posted to the main thread.
 */
package com.ellavo.ringtonesnokia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a sound the default ringtone (type 1), notification sound (2) or alarm (4): copies it
 * into the device's storage, enters it in the media store and sets it with RingtoneManager.
 * Broadcasts RINGTONE_SET or ERROR, and tells the user with a toast.
 */
public class SetRingtoneService extends IntentService {
	private static final String KEY = "com.ellavo.ringtonesnokia.SetRingtoneService.";
	private Handler handler;

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created in onCreate, which runs on the main thread, so toasts posted from the worker
		// thread appear there.
		handler = new Handler();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(KEY + "AUDIO_ITEM");
		String folder = intent.getStringExtra(KEY + "AUDIO_FOLDER");
		int type = intent.getIntExtra(KEY + "RINGTONE_TYPE", -1);
		boolean set = false;
		// Live streams and unknown types are refused without any copy; typeName returning 0 marks
		// an unknown type. A SecurityException, as when the app may not change system settings, is
		// reported like an I/O failure.
		if (item != null && !item.type.isLiveStream() && typeName(type) != 0) {
			try {
				Uri uri = store(item, folder, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			} catch (IOException e) {
				set = false;
			} catch (SecurityException e) {
				set = false;
			}
		}
		Intent result = new Intent(KEY + (set ? "RINGTONE_SET" : "ERROR"));
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.setPackage(getPackageName());
		sendBroadcast(result);
		// For an unknown type the message names a ringtone, so the toast always has a readable
		// noun.
		final String message = getString(set ? R.string.sound_set_as : R.string.sound_not_set,
				getString(typeName(type) != 0 ? typeName(type) : R.string.ringtone));
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 0 means the type is not one of the three supported ones.
	 */
	private static int typeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return R.string.ringtone;
			case RingtoneManager.TYPE_NOTIFICATION:
				return R.string.notification_sound;
			case RingtoneManager.TYPE_ALARM:
				return R.string.alarm_sound;
			default:
				return 0;
		}
	}

	/** Copies the sound into the type's public folder and returns its media store entry. */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// The file name is the last segment of the sound's uri: "tones/ring.mp3" gives "ring.mp3"
		// and the extension "mp3". An unknown extension falls back to audio/mpeg.
		String name = Uri.parse(item.uri).getLastPathSegment();
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_ALARMS;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		// Assets are opened under folder + "/" + uri when a folder is given, so folder "tones" and
		// uri "a.mp3" open "tones/a.mp3".
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		try {
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// The entry stays pending, hidden from other apps, until the copy ends and
				// IS_PENDING is set back to 0.
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
				if (uri == null) {
					throw new IOException("The media store refused " + name);
				}
				out = resolver.openOutputStream(uri);
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				// Any earlier row for the same file path is deleted first, so storing a sound
				// twice does not leave a duplicate entry.
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				uri = resolver.insert(table, values);
				if (uri == null) {
					throw new IOException("The media store refused " + name);
				}
				out = new FileOutputStream(file);
			}
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				ContentValues done = new ContentValues();
				done.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(uri, done, null, null);
			}
			return uri;
		} finally {
			in.close();
		}
	}
}
