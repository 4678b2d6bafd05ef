/*
 * Downloads and unpacks chapters in the background, one task at a time, in the order they were
 * queued. addNewTask queues a task and starts a single daemon worker the first time, using
 * Utility's downloader flag under a lock on Utility.class. Each task is built in a temporary
 * directory and renamed into place only at the end, so RozdzialAdapter's isDirectory check sees a
 * chapter only once it is complete. After every task, whether it succeeded or failed, the zip is
 * deleted and the open chapter list is redrawn on the main thread. download and copy are also used
 * by the activities.
 */
package com.syranex.iczytam;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Chapter downloads, queued and worked one at a time by a single background thread. Each task
 * downloads the chapter's zip, unpacks it, saves the audio as audio.mp3 beside the html and
 * deletes the zip; the chapter directory (the zip's path without ".zip") appears only at the end.
 */
public class TaskManager {
	private static final String TAG = "TASK_MANAGER";
	private static TaskManager me = null;
	/**
	 * The queue is unbounded; take blocks while it is empty, so the worker waits instead of
	 * ending.
	 */
	private final LinkedBlockingQueue<Task> queue = new LinkedBlockingQueue<Task>();

	private TaskManager() {
	}

	public static synchronized TaskManager getInstance() {
		if (me == null)
			me = new TaskManager();
		return me;
	}

	private static class Task {
		String zipUrl;
		String zipPath;
		String audioUrl;
		Context context;
	}

	public void addNewTask(String zipUrl, String zipPath, String audioUrl, Context context) {
		Task t = new Task();
		t.zipUrl = zipUrl;
		t.zipPath = zipPath;
		t.audioUrl = audioUrl;
		t.context = context;
		queue.add(t);
		// The flag is checked and set under one lock, so two concurrent calls start only one
		// worker.
		synchronized (Utility.class) {
			if (!Utility.getDownloaderRun()) {
				Utility.setDownloaderRun();
				Thread worker = new Thread(new Runnable() {
					@Override
					public void run() {
						work();
					}
				}, TAG);
				// As a daemon thread the worker does not keep the process alive by itself.
				worker.setDaemon(true);
				worker.start();
			}
		}
	}

	private void work() {
		while (true) {
			final Task t;
			try {
				t = queue.take();
			} catch (InterruptedException e) {
				// An interrupt is the only way out of the loop.
				return;
			}
			File zip = new File(t.zipPath);
			// zipPath must end in ".zip": ".../roz1.zip" gives the chapter directory ".../roz1"
			// and the build directory ".../roz1.tmp".
			File chapterDir = new File(t.zipPath.substring(0, t.zipPath.length() - ".zip".length()));
			File tmpDir = new File(chapterDir.getPath() + ".tmp");
			try {
				download(t.zipUrl, zip);
				unzip(zip, tmpDir);
				download(t.audioUrl, new File(tmpDir, "audio.mp3"));
				// renameTo reports failure by returning false, so that result is turned into an
				// IOException and handled like a failed download.
				if (!tmpDir.renameTo(chapterDir))
					throw new IOException("rename failed: " + chapterDir);
			} catch (IOException e) {
				Log.e(TAG, "download failed: " + t.zipUrl, e);
				// Removing the partial build lets a later retry start from an empty directory.
				CzytajKsiazke.deleteDirectory(tmpDir);
			}
			zip.delete();
			// The Handler is bound to the task context's main looper, so notifyDataSetChanged runs
			// on the UI thread.
			new Handler(t.context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					RozdzialAdapter.refreshOpen();
				}
			});
		}
	}

	static void download(String url, File target) throws IOException {
		target.getParentFile().mkdirs();
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200, such as 404, throws before the target file is opened, so
			// no empty file is left behind.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
			InputStream in = con.getInputStream();
			try {
				copy(in, target);
			} finally {
				in.close();
			}
		} finally {
			con.disconnect();
		}
	}

	private static void unzip(File zip, File dir) throws IOException {
		dir.mkdirs();
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				// Entry names are used as relative paths under dir, including any subdirectories
				// they name.
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
				} else {
					out.getParentFile().mkdirs();
					// copy reads from the zip stream only until the current entry ends, then the
					// loop moves on to the next entry.
					copy(in, out);
				}
			}
		} finally {
			in.close();
		}
	}

	static void copy(InputStream in, File target) throws IOException {
		OutputStream os = new FileOutputStream(target);
		try {
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at the end of the stream, which ends the loop; the caller owns in
			// and closes it.
			while ((n = in.read(buf)) > 0)
				os.write(buf, 0, n);
		} finally {
			os.close();
		}
	}
}
