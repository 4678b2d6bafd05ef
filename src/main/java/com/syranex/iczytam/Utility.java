/*
 * Collects app-wide helpers: network and external-storage checks, a subscription-expiry test read
 * through DatabaseController, a flag for a downloader thread, and a builder for a connection-error
 * dialog. The dialog reports button presses through InternetDialogListener. Its retry button stays
 * open until a connection is detected.
 */
package com.syranex.iczytam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import java.io.File;

public class Utility {
	public static final String baseUrl = "http://www.stories.example/";
	private static final String TAG = "UTILITY";
	/**
	 * Only ever set to true in this class; reads and writes are synchronized on the Utility class.
	 */
	private static boolean downloaderThreadRun = false;
	public static final String SUB_SKU = "com.syranex.iczytam.sub";
	
	public static synchronized void setDownloaderRun() {
		downloaderThreadRun = true;
	}

	public static synchronized boolean getDownloaderRun() {
		return downloaderThreadRun;
	}

	public static File getDirectory() {
		return new File("/");
	}

	public static boolean isExternalStorageAvaiable() {
		return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
	}
	
	public static boolean isInternetAvaiable(Context context) {
		ConnectivityManager conMgr =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks mobile first and falls back to Wi-Fi. A network that is still connecting already
		// counts as available.
		NetworkInfo info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean connected = false;
		if (info != null)
			connected = info.isConnectedOrConnecting();
		if (!connected) {
			info = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info != null)
				connected = info.isConnectedOrConnecting();
		}
		return connected;
	}

	public static boolean subscriptionNeedsChecking(Context context) {
		DatabaseController dc = new DatabaseController(context);
		dc.open();
		long time = dc.getSubscriptionExpiration();
		dc.close();
		// True while the stored expiration time lies in the future.
		return (System.currentTimeMillis() < time);
	}

	public static Dialog getNoInternetDialog(final Context context, final InternetDialogListener listener) {
		final AlertDialog d = new AlertDialog.Builder(context).setTitle("Błąd połączenia!").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The positive button keeps the builder's default behaviour, so the dialog closes
				// after the listener runs.
				if (listener != null)
					listener.onInternetDialogClick(DialogInterface.BUTTON_POSITIVE);
			}
		}).setNeutralButton("Spróbuj ponownie", null).create();
		// Retry button only closes the dialog once the connection is back
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Buttons can be fetched only once the dialog is shown. Setting the neutral
				// button's click listener here replaces the default handler that would dismiss on
				// every press.
				Button neutral = d.getButton(AlertDialog.BUTTON_NEUTRAL);
				neutral.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Utility.isInternetAvaiable(context)) {
							d.dismiss();
							if (listener != null)
								listener.onInternetDialogClick(DialogInterface.BUTTON_NEUTRAL);
						}
					}
				});
			}
		});
		return d;
	}

	public interface InAppDialogListener		   {
		void onInAppDialogClick(int button);
	}
	
	public interface InternetDialogListener {
		void onInternetDialogClick(int button);
	}
}
