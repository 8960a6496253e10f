/*
 * Downloads one APK file named by the launching intent and then opens the system installer for it.
 * onHandleIntent runs on the IntentService worker thread and goes foreground. It resumes a partial
 * file with an HTTP Range request and streams the body to the file, while updateDownloadProgress
 * reposts notification 0 at each new whole percent. It then runs chmod on the file, starts the
 * install intent and attaches it to the notification.
 */
package com.iflytek.voiceads.module;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.iflytek.voiceads.b.a;
import com.iflytek.voiceads.d.d;
import com.iflytek.voiceads.d.f;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	public DownloadService() {
		super("DownloadService");
	}

	private void updateDownloadProgress(int progress) {
		// Shows a determinate bar with a max of 100; reposting under id 0 replaces the previous
		// progress notification rather than stacking new ones.
		notificationBuilder.setContentText("download progress:" + progress + "%").setProgress(100, progress, false);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);
		notificationManager.notify(0, notificationBuilder.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		FileOutputStream outputStream = null;
		InputStream inputStream = null;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);
		// The foreground notification uses id 1, separate from the progress and result
		// notification, which uses id 0.
		startForeground(1, notificationBuilder.build());
		f.g("Ad_Android_SDK", "startForeground");
		String name = getString(getApplicationInfo().labelRes);
		int icon = getApplicationInfo().icon;
		notificationBuilder.setContentTitle(name).setSmallIcon(icon);
		String url = intent.getStringExtra(a.c);
		try {
			HttpURLConnection con = (HttpURLConnection) (new URL(url).openConnection());
			File dir = d.a(this);
			f.d("Ad_Android_SDK", "download dir:" + dir);
			// Everything after the last slash becomes the name, so a URL ending in /dl/app.apk
			// saves as app.apk in the directory from d.a; a query string would stay in the name.
			String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
			File fileNameAndPath = new File(dir, fileName);
			long downloaded = 0;
			if (fileNameAndPath.isFile() && fileNameAndPath.exists()) {
				downloaded = fileNameAndPath.length();
			}
			// A non-empty file with the same name is taken as a partial download and requested
			// from its current length onward.
			if (downloaded > 0) {
				con.setRequestProperty("Range", "bytes=" + downloaded + "-");
			}
			con.setRequestMethod("GET");
			con.setDoOutput(false);
			con.setConnectTimeout(10 * 1000);
			con.setReadTimeout(10 * 1000);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Accept-Encoding", "gzip, deflate");
			con.connect();
			int rc = con.getResponseCode();
			// 416: requested range not satisfiable, the file is already complete
			if (rc == 416) {
				// This path still falls through to the success notice and the installer below,
				// using the file already on disk.
				Log.d("Ad_Android_SDK", "file has been download");
			} else {
				// the server ignored the range and sends the whole file: start it again
				if (rc != HttpURLConnection.HTTP_PARTIAL)
					downloaded = 0;
				// Example: 4,000 bytes on disk and a 206 reply of 6,000 bytes give a total of
				// 10,000. A full 200 reply resets downloaded to 0 first, so the total is just the
				// body length.
				long total = con.getContentLength() + downloaded;
				inputStream = con.getInputStream();
				// Appends only when resuming; otherwise the existing file is overwritten from the
				// start.
				outputStream = new FileOutputStream(fileNameAndPath, downloaded > 0);
				byte buffer[] = new byte[10240];
				int lastPercent = 0;
				while (true) {
					int size = inputStream.read(buffer);
					if (size == -1)
						break;
					downloaded += size;
					outputStream.write(buffer, 0, size);
					if (con.getContentLength() < 0) // length unknown: no progress
						continue;
					int percent = (int) (downloaded * 100 / total);
					// Skipping unchanged percentages limits updates to about one per percent
					// instead of one per 10,240-byte read.
					if (percent == lastPercent) {
						continue;
					}
					updateDownloadProgress(percent);
					lastPercent = percent;
				}
			}
			notificationBuilder.setContentText("download success!").setProgress(0, 0, false);
			// The chmod is started but not awaited; it gives read permission to others so that
			// other apps, such as the installer, can read the file.
			String commands[] = new String[] { "chmod", "644", fileNameAndPath.toString() };
			ProcessBuilder builder = new ProcessBuilder(commands);
			builder.start();
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setDataAndType(Uri.fromFile(fileNameAndPath), "application/vnd.android.package-archive");
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(contentIntent);
			Notification notification = notificationBuilder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify(0, notification);
			startActivity(installIntent);
		} catch (Exception e) {
			// Any failure, such as a bad URL or an I/O error, goes to f.a and skips the install.
			f.a("Ad_Android_SDK", "download apk file error", e);
		} finally {
			if (outputStream != null)
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
}
