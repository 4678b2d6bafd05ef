/*
 * Shows one of the user's books: its title, its cover and its chapter list, found by the name in
 * the intent's NAME extra. The database turns that name into a folder name and a plist index. The
 * index picks the book's dictionary out of the shared content plist. Tapping a chapter that is on
 * disk opens the reader at that chapter's 1-based number. Tapping any other chapter first checks
 * for internet, then queues the chapter's zip and audio for download. Deleting asks for
 * confirmation, then removes the book from the user list, its folder and its database row.
 */
package com.syranex.iczytam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.squareup.picasso.Picasso;

import java.io.File;

public class CzytajKsiazke extends Activity implements AdapterView.OnItemClickListener, Utility.InternetDialogListener {
    private NSDictionary book;
    private NSArray root;
    private String name;
    private String cover;
    private int plistPos;
    private int itemPosition;

    private RozdzialAdapter adapter;
    private ImageView okladka;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.czytaj_ksiazke);

        final String recName = this.getIntent().getStringExtra("NAME");

        DatabaseController dc = new DatabaseController(this);
        dc.open();
        // recName is only the database key; the folder paths below are built from bookP.name.
        BookPair bookP = dc.getUserBook(recName);
        dc.close();

        this.name = bookP.name;
        this.plistPos = bookP.plistPosition;

        this.root = ContentPlist.getInstance(this).getRoot();
        // plistPos must be a valid index into the root array; the book dictionary it selects
        // supplies Name and Chapters.
        this.book = (NSDictionary) this.root.objectAtIndex(this.plistPos);

        File mainDir = new File(this.getFilesDir() + "/books/" + this.name);

        ListView lista = (ListView) this.findViewById(R.id.lista_rozdzialow);
        lista.setOnItemClickListener(this);
        adapter = new RozdzialAdapter(this, this.plistPos, mainDir);
        lista.setAdapter(adapter);

        TextView tytul = (TextView) this.findViewById(R.id.tytul);
        tytul.setText(this.book.objectForKey("Name").toString());
        tytul.setTypeface(Typeface.createFromAsset(this.getAssets(), "czcionka.ttf"));

        this.cover = this.getFilesDir().getPath() + "/books/" + this.name + "/cover.jpg";
        this.okladka = (ImageView) this.findViewById(R.id.okladka_bajki);
        // Picasso shows the placeholder until the cover file loads.
        Picasso.with(this).load(new File(this.cover)).placeholder(R.drawable.placeholder).into(okladka);
    }

    public void deleteBook(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Uwaga!");
        builder.setMessage("Czy na pewno chcesz usunąć bajkę \"" + this.book.objectForKey("Name").toString() + "\" ?");
        builder.setPositiveButton("Tak", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                usun();
            }
        });

        builder.setNegativeButton("Nie", null);
        builder.create().show();
    }

    /**
     * Disk and database cleanup run only when removeBook reports success; otherwise nothing is
     * deleted and the screen stays open.
     */
    private void usun() {
        final String recName = this.getIntent().getStringExtra("NAME");

        if (UzytkownikAdapter.getInstance().removeBook(recName)) {
            File mainDir = new File(this.getFilesDir() + "/books/" + this.name);
            deleteDirectory(mainDir);

            DatabaseController db = new DatabaseController(this);
            db.open();
            db.removeUserBook(recName);
            db.close();
            UserContentLoader.getInstance().remove();

            this.finish();
        }
    }

    /**
     * Deletes depth first because File.delete removes only empty directories. The return value
     * covers only path itself; a failed inner delete leaves path non-empty, so its own delete then
     * returns false.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory())
                    deleteDirectory(files[i]);
                else
                    files[i].delete();
            }
        }
        return (path.delete());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The row's holder records whether that chapter is already on disk.
        RozdzialAdapter.RozdzialHolder tag = (RozdzialAdapter.RozdzialHolder) v.getTag();
        // Stored so that the no-internet dialog callback can later download the same row.
        itemPosition = position;

        if (tag.downloaded) {
            Intent mIntent = new Intent(this, Czytajnik.class);
            mIntent.putExtra("NAME", this.name);
            // The reader's chapters are 1-based, matching the rozN folder names: row 0 opens
            // CHAPTER 1.
            mIntent.putExtra("CHAPTER", position + 1);
            this.startActivity(mIntent);
        } else {
            if (!Utility.isInternetAvaiable(this)) {
                Utility.getNoInternetDialog(this, this).show();
            } else {
                downloadNewChapter();
            }
        }
    }

    private void downloadNewChapter() {
        TaskManager tm = TaskManager.getInstance();

        final NSArray chapters = (NSArray) this.book.objectForKey("Chapters");
        final NSDictionary selected = (NSDictionary) chapters.objectAtIndex(this.itemPosition);

        // The chapter's Zip and Audio entries are appended to the content host. The zip is saved
        // as rozN.zip in the book folder, with N being the row plus one, so row 2 gives roz3.zip.
        tm.addNewTask("http://www.content.tales.example/" + selected.objectForKey("Zip").toString(),
                this.getFilesDir().getPath() + "/books/" + this.name + "/roz" + (this.itemPosition + 1) + ".zip",
                "http://www.content.tales.example/" + selected.objectForKey("Audio").toString(), this);
        adapter.notifyDataSetChanged();
        Toast.makeText(this, "Dodano nowy rozdział do kolejki pobierania!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInternetDialogClick(int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            downloadNewChapter();
        }
    }

    /**
     * The View parameter is the usual signature for a handler bound from a layout's onClick.
     */
    public void shareAction(View v) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        intent.putExtra(Intent.EXTRA_SUBJECT, "iCzytam");
        intent.putExtra(
                Intent.EXTRA_TEXT,
                "iCzytam to wspaniała rozrywka dla całej rodziny! Słuchaj lubianych aktorów, oglądaj nowoczesne ilustracje i czytaj baśnie znane na całym świecie!"
                        + "https://play.google.com/store/apps/details?id=com.syranex.iczytam");
        this.startActivity(Intent.createChooser(intent, "Podziel się przez"));
    }

    public void openLink(View v) {
        // The link goes through TwoStepInternetDialog, with the address in its uri extra, instead
        // of opening directly.
        Intent i = new Intent(this, TwoStepInternetDialog.class);
        i.putExtra("uri", "http://tales.example/dla-dzieci-od-2-5-lat");
        startActivity(i);
    }
}
