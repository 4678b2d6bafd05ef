/*
 * Shows one catalogue book, chosen by the "POSITION" extra, and lets the user add it to their
 * library. onCreate reads the book's name and cover path from the shared content plist, shows the
 * cover and, if the database already lists the book, disables the button at once. kup either adds
 * the book directly or asks billing, whose answer comes back through onPurchaseFinished. dodaj
 * copies the cover into the book's own directory before recording it, so a database entry exists
 * only after the copy has succeeded.
 */
package com.syranex.iczytam;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import billing.Billing;

/**
 * One book of the store (extra "POSITION", its index in content.plist). The first five books are
 * free; any other is added only while the subscription is on and not expired, or once billing
 * answers that Utility.SUB_SKU is paid.
 */
public class KupKsiazke extends Activity implements Billing.Listener {
	private static final String TAG = "KUP_KSIAZKE";
	/**
	 * Positions 0 to 4 pass the first test in kup; position 5 is the first book that needs the
	 * subscription or billing.
	 */
	private static final int GRATIS = 5;
	private int plistPos;
	private String name;
	private File cover;
	private TextView stan;
	private Button kup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kup_ksiazke);

		plistPos = getIntent().getIntExtra("POSITION", 0);
		// The plist root is an array indexed by catalogue position; without the extra, position 0
		// is used.
		NSDictionary book = (NSDictionary) ContentPlist.getInstance(this).getRoot().objectAtIndex(plistPos);
		name = book.objectForKey("Name").toString();
		// The cover lives where MainActivity's catalogue download saves it; this one file feeds
		// both Picasso and the copy in dodaj.
		cover = new File(getFilesDir(), "content/" + book.objectForKey("Cover").toString());

		((TextView) findViewById(R.id.tytul)).setText(name);
		ImageView okladka = (ImageView) findViewById(R.id.okladka_bajki);
		Picasso.with(this).load(cover).placeholder(R.drawable.placeholder).into(okladka);
		stan = (TextView) findViewById(R.id.stan);
		kup = (Button) findViewById(R.id.kup);

		// Every database use here opens its own controller and closes it straight after the single
		// call.
		DatabaseController dc = new DatabaseController(this);
		dc.open();
		boolean owned = dc.checkIfBought(name);
		dc.close();
		if (owned)
			pokazDodana();
	}

	public void kup(View v) {
		DatabaseController dc = new DatabaseController(this);
		dc.open();
		boolean subscribed = dc.isSubscriptionEnabled();
		dc.close();
		// For example, position 7 with the subscription flag set is added directly only if
		// subscriptionNeedsChecking also returns true; otherwise it goes to billing.
		if (plistPos < GRATIS || (subscribed && Utility.subscriptionNeedsChecking(this)))
			dodaj();
		else
			new Billing().purchase(this, Utility.SUB_SKU, this);
	}

	@Override
	public void onPurchaseFinished(String sku, boolean paid) {
		if (!paid) {
			stan.setText("Zakup nie został opłacony.");
			return;
		}
		DatabaseController dc = new DatabaseController(this);
		dc.open();
		// The flag is stored before adding, so later paid books can skip billing while
		// subscriptionNeedsChecking holds.
		dc.setSubscriptionEnabled();
		dc.close();
		dodaj();
	}

	private void dodaj() {
		// On any IOException nothing is written to the database and the button stays enabled, so
		// the user can tap again.
		try {
			FileInputStream in = new FileInputStream(cover);
			try {
				File target = new File(getFilesDir(), "books/" + name + "/cover.jpg");
				// The copy fails unless books/<name>/ exists first.
				target.getParentFile().mkdirs();
				TaskManager.copy(in, target);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "cover copy failed: " + cover, e);
			stan.setText("Nie udało się dodać bajki.");
			return;
		}
		DatabaseController dc = new DatabaseController(this);
		dc.open();
		dc.addUserBook(name, plistPos);
		dc.close();
		pokazDodana();
	}

	private void pokazDodana() {
		stan.setText("Ta bajka jest w Twojej bibliotece.");
		// Disabling the button keeps a second tap from adding the book again.
		kup.setEnabled(false);
	}
}
