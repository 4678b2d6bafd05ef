package com.syranex.iczytam;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.File;
import java.io.IOException;

/**
 * The start: the store grid, filled from content.plist and the covers downloaded from
 * Utility.baseUrl into filesDir/content/, and the user's library grid, loaded again on every
 * resume so books added meanwhile show.
 */
public class MainActivity extends Activity implements Utility.InternetDialogListener {
	private static final String TAG = "MAIN_ACTIVITY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		KsiazkaAdapter sklep = KsiazkaAdapter.getInstance();
		sklep.setContext(this);
		ListView sklepLista = (ListView) findViewById(R.id.sklep);
		sklepLista.setAdapter(sklep);
		sklep.addTarget(sklepLista);

		UzytkownikAdapter biblioteka = UzytkownikAdapter.getInstance();
		biblioteka.setContext(this);
		ListView bibliotekaLista = (ListView) findViewById(R.id.biblioteka);
		bibliotekaLista.setAdapter(biblioteka);
		biblioteka.addTarget(bibliotekaLista);
		UserContentLoader.create(biblioteka, this);

		pobierzKatalog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UserContentLoader.getInstance().doWork();
	}

	@Override
	protected void onDestroy() {
		UserContentLoader.getInstance().disableLoad();
		KsiazkaAdapter.getInstance().cleanup();
		UzytkownikAdapter.getInstance().cleanup();
		super.onDestroy();
	}

	private void pobierzKatalog() {
		if (!Utility.isInternetAvaiable(this)) {
			Utility.getNoInternetDialog(this, this).show();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(getFilesDir(), "content");
				try {
					TaskManager.download(Utility.baseUrl + "content.plist", new File(dir, "content.plist"));
					NSArray root = ContentPlist.getInstance(MainActivity.this).getRoot();
					File[] covers = new File[root.count()];
					// Every cover is fetched before any is shown, so a retry after a failure adds
					// none twice.
					for (int i = 0; i < covers.length; i++) {
						String cover = ((NSDictionary) root.objectAtIndex(i)).objectForKey("Cover").toString();
						covers[i] = new File(dir, cover);
						TaskManager.download(Utility.baseUrl + cover, covers[i]);
					}
					// The store list's count may change only on its own thread, with its notify.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < covers.length; i++)
								KsiazkaAdapter.getInstance().addPath(covers[i].getPath(), i);
						}
					});
				} catch (IOException e) {
					Log.e(TAG, "catalogue download failed", e);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utility.getNoInternetDialog(MainActivity.this, MainActivity.this).show();
						}
					});
				}
			}
		}, TAG).start();
	}

	@Override
	public void onInternetDialogClick(int which) {
		if (which == DialogInterface.BUTTON_NEUTRAL)
			pobierzKatalog();
	}
}
