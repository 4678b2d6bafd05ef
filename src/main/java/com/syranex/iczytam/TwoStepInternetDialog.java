/*
 * Gates opening a link behind a short code check: onCreate shows three random words from opcje,
 * and the user re-enters them by pressing digit buttons whose labels index opcje. akceptujKod
 * opens the URI from the "uri" extra only when the entered sequence matches. The puzzle and the
 * answer are built in the same ", "-joined format, so a plain string comparison decides the
 * result.
 */
package com.syranex.iczytam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class TwoStepInternetDialog extends Activity {

	private final String opcje[] = {"zero", "jeden", "dwa", "trzy", "cztery",
			"pięć", "sześć", "siedem", "osiem", "dziewięć"};
	private String zagadka = "";
	private String odpowiedz = "";
	private TextView odpowiedzTV = null;
	private Uri target = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.activity_two_step_internet_dialog);
    	Random rnd = new Random();
    	int ile = 3;
    	for (int i = 0; i < ile; i++) {
    		// Words are drawn with repetition allowed, and each one is followed by ", ", so the
    		// loop needs no special case for the last word.
    		zagadka += opcje[rnd.nextInt(opcje.length)] + ", ";
    	}
    	// Drops the final ", "; with three picks the string always holds at least two characters.
    	zagadka = zagadka.substring(0, zagadka.length() - 2);
		((TextView)findViewById(R.id.zadanie)).setText(zagadka);
    	odpowiedzTV = (TextView)findViewById(R.id.odpowiedz);
    	target = Uri.parse(getIntent().getStringExtra("uri"));
	}

	public void goBack(View v) {
		finish();
	}

	public void akceptujKod(View v) {
		// Strip the trailing ", " separator; nothing entered yet means an empty answer
		String odp = odpowiedz.length() >= 2 ? odpowiedz.substring(0, odpowiedz.length() - 2) : odpowiedz;
		if (odp.equals(zagadka)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(target);
			startActivity(intent);
		}
		else {
			Toast.makeText(this, "Niepoprawny kod!", Toast.LENGTH_SHORT).show();
		}
		// Finishes whether or not the code matched, so a wrong answer needs the dialog to be
		// opened again.
		finish();
	}	
	
	public void digitPressed(View v) {
		Button clicked = (Button)v;
		// The label must parse to 0–9 because it indexes the ten-entry opcje; pressing 2 then 7
		// builds "dwa, siedem, ".
		int number = Integer.parseInt(clicked.getText().toString());
		odpowiedz += opcje[number] + ", ";
		odpowiedzTV.setText(odpowiedz);
	}

}
