/*
 * Drives the app's activities under Robolectric against a local HTTP server, started once for the
 * whole class and reached through the JVM's http proxy properties. Activities are launched through
 * start, which records their controllers so destroyActivities can tear them down after each test.
 * waitFor polls a condition while running the main looper, because catalogue and chapter downloads
 * deliver their results by posting to it. The helpers build the usual path: startStore waits for
 * every cover, tapStoreCover opens a book page and presses add, and openFreeBook adds the first
 * book and opens it from the library.
 */
package com.syranex.iczytam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/**
 * Runs the app's Activities under Robolectric against the content-server stand-in in stubs/,
 * which Java's http proxy setting puts behind the app's fixed host names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Name of the book at catalogue position 0, the one the free-book tests add and open.
	 */
	private static final String KAPTUREK = "Czerwony Kapturek";
	/**
	 * Kept in launch order; index 0 is the first activity started in a test, usually MainActivity.
	 */
	private final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();
	private MainActivity main;

	@BeforeClass
	public static void startContentServer() throws IOException {
		// Port 0 lets the system pick a free port; files are served from
		// stubs/content/<host>/<path>.
		HttpServer server = ContentServer.start(new File("stubs/content"), 0);
		// With these properties HttpURLConnection sends every http request to this server, which
		// chooses the folder by the request's Host header.
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void destroyActivities() {
		// Teardown runs newest first, so activities opened from MainActivity are destroyed before
		// it.
		for (int i = controllers.size() - 1; i >= 0; i--)
			controllers.get(i).pause().stop().destroy();
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, as a real launch would.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		controllers.add(controller);
		return controller.get();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Ten-second deadline; a hung download fails the test with "timed out" instead of
		// blocking.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs whatever the background threads have posted, such as the store's cover
			// list or a chapter list refresh.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more idle flushes anything posted together with the change that made the condition
		// true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void startStore() throws InterruptedException {
		main = start(MainActivity.class, null);
		// The served catalogue has six covers; at two per row the store list then has three rows.
		waitFor(() -> KsiazkaAdapter.getInstance().getImageCount() == 6);
	}

	private static void clickText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(text, 1, found.size());
		found.get(0).performClick();
	}

	/** Taps the store cover at plist position pos, then the add button on the book's page. */
	private KupKsiazke tapStoreCover(int pos) {
		ListView sklep = (ListView) main.findViewById(R.id.sklep);
		// The row is built fresh from the adapter: cover pos sits in row pos / 2, on the left when
		// pos is even. Position 5 gives row 2, right cover.
		View row = sklep.getAdapter().getView(pos / 2, null, sklep);
		row.findViewById(pos % 2 == 0 ? R.id.okladka_lewa : R.id.okladka_prawa).performClick();
		// Robolectric only records the started intent, so the book page is launched here from it.
		KupKsiazke kup = start(KupKsiazke.class, shadowOf(main).getNextStartedActivity());
		// The click runs kup synchronously, and billing answers within the same call, so the
		// status text is final when this returns.
		kup.findViewById(R.id.kup).performClick();
		return kup;
	}

	/** Adds the first (free) book and opens it from the library. */
	private CzytajKsiazke openFreeBook() throws InterruptedException {
		startStore();
		tapStoreCover(0);
		// Pausing and resuming MainActivity runs onResume, which reloads the library and so shows
		// the book just added.
		controllers.get(0).pause().resume();
		ListView biblioteka = (ListView) main.findViewById(R.id.biblioteka);
		biblioteka.getAdapter().getView(0, null, biblioteka).findViewById(R.id.okladka_lewa).performClick();
		return start(CzytajKsiazke.class, shadowOf(main).getNextStartedActivity());
	}

	private static boolean bought(String name) {
		// Uses the application context, reaching the same database the activities write.
		DatabaseController dc = new DatabaseController(RuntimeEnvironment.getApplication());
		dc.open();
		boolean bought = dc.checkIfBought(name);
		dc.close();
		return bought;
	}

	@Test
	public void startShowsCatalogueAndLibrary() throws InterruptedException {
		main = start(MainActivity.class, null);
		// Covers join the store list on its own thread only, so the list never sees a count it
		// was not told of.
		for (Thread download : Thread.getAllStackTraces().keySet())
			if (download.getName().equals("MAIN_ACTIVITY"))
				download.join();
		ListView sklep = (ListView) main.findViewById(R.id.sklep);
		// The main looper has not been idled yet, so covers posted through runOnUiThread have not
		// joined the adapter and both counts still agree.
		assertEquals(sklep.getCount(), sklep.getAdapter().getCount());
		waitFor(() -> KsiazkaAdapter.getInstance().getImageCount() == 6);
		assertEquals(3, sklep.getAdapter().getCount());
		NSArray root = ContentPlist.getInstance(main).getRoot();
		// The catalogue and library are printed only for inspection; nothing is asserted about
		// them.
		for (int i = 0; i < root.count(); i++)
			System.out.println("Sklep: " + ((NSDictionary) root.objectAtIndex(i)).objectForKey("Name"));
		DatabaseController dc = new DatabaseController(main);
		dc.open();
		System.out.println("Biblioteka: " + dc.getAllUserBooks());
		assertEquals(main.getFilesDir(), dc.getAppRootDir());
		dc.close();
	}

	@Test
	public void freeBookIsAddedToLibrary() throws InterruptedException {
		startStore();
		KupKsiazke kup = tapStoreCover(0);
		assertEquals("Ta bajka jest w Twojej bibliotece.", ((TextView) kup.findViewById(R.id.stan)).getText().toString());
		assertTrue(bought(KAPTUREK));
		controllers.get(0).pause().resume();
		assertEquals(1, UzytkownikAdapter.getInstance().getCount());
	}

	@Test
	public void paidBookIsRefusedWhileUnpaid() throws InterruptedException {
		startStore();
		// Position 5 is past the free books, so the tap goes to billing and the unpaid answer
		// leaves the book out of the database.
		KupKsiazke kup = tapStoreCover(5);
		assertEquals("Zakup nie został opłacony.", ((TextView) kup.findViewById(R.id.stan)).getText().toString());
		assertFalse(bought("Śpiąca królewna"));
	}

	@Test
	public void chapterIsDownloadedThenRead() throws InterruptedException {
		CzytajKsiazke ksiazka = openFreeBook();
		ListView lista = (ListView) ksiazka.findViewById(R.id.lista_rozdzialow);
		// The first tap on a chapter that is not on disk queues its download with TaskManager.
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		File roz1 = new File(ksiazka.getFilesDir(), "books/" + KAPTUREK + "/roz1");
		// The directory appears only after TaskManager's final rename, so waiting for it means
		// audio and html are both in place.
		waitFor(roz1::isDirectory);
		assertTrue(new File(roz1, "audio.mp3").length() > 0);
		// Once roz1 exists, the same tap opens the reader instead, with the 1-based chapter number
		// as "CHAPTER".
		lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
		Intent read = shadowOf(ksiazka).getNextStartedActivity();
		assertEquals(1, read.getIntExtra("CHAPTER", 0));
		Czytajnik czytajnik = start(Czytajnik.class, read);
		String url = shadowOf((CzytajWebView) czytajnik.findViewById(R.id.htmlContainer)).getLastLoadedUrl();
		assertEquals("file://" + roz1 + "/index.html", url);
	}

	@Test
	public void textSizeGrowsAndAudioPauses() throws IOException {
		File roz1 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "books/" + KAPTUREK + "/roz1");
		// Empty files are made directly on disk, so this test needs neither the server nor a
		// download.
		new File(roz1, "rozdzial1").mkdirs();
		new FileOutputStream(new File(roz1, "rozdzial1/index.html")).close();
		new FileOutputStream(new File(roz1, "audio.mp3")).close();
		// Every source reports a 5000 ms duration and takes 1000 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 1000));
		Czytajnik czytajnik = start(Czytajnik.class,
				new Intent().putExtra("NAME", KAPTUREK).putExtra("CHAPTER", 1));
		// The audio gets ready while the reader is away.
		controllers.get(0).pause();
		// Advancing the clock by one second while paused lets preparation finish before the
		// activity resumes; 5000 ms then shows as " / 00:05".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		controllers.get(0).resume();
		assertEquals(" / 00:05", ((TextView) czytajnik.findViewById(R.id.musicTimeTextTotal)).getText().toString());

		czytajnik.findViewById(R.id.textSizeButton).performClick();
		// One tap on the size button sets the text zoom to 150.
		assertEquals(150, ((CzytajWebView) czytajnik.findViewById(R.id.htmlContainer)).getSettings().getTextZoom());

		ImageButton music = (ImageButton) czytajnik.findViewById(R.id.musicButton);
		music.performClick();
		assertEquals(R.drawable.dzwiek_off, shadowOf(music.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void parentalGateOpensLinkOnlyForRightCode() throws InterruptedException {
		CzytajKsiazke ksiazka = openFreeBook();
		clickText(ksiazka, "Więcej");
		Intent gateIntent = shadowOf(ksiazka).getNextStartedActivity();

		TwoStepInternetDialog gate = start(TwoStepInternetDialog.class, gateIntent);
		// The list index of each word is its digit: "dwa" is at index 2, so the button labelled
		// "2" is tapped.
		List<String> words = Arrays.asList("zero", "jeden", "dwa", "trzy", "cztery",
				"pięć", "sześć", "siedem", "osiem", "dziewięć");
		for (String word : ((TextView) gate.findViewById(R.id.zadanie)).getText().toString().split(", "))
			clickText(gate, String.valueOf(words.indexOf(word)));
		clickText(gate, "OK");
		Intent view = shadowOf(gate).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(gateIntent.getStringExtra("uri"), view.getDataString());
		assertTrue(gate.isFinishing());

		// A second gate opened from the same intent gets OK with no code entered, so it shows the
		// toast, finishes and starts nothing.
		TwoStepInternetDialog wrong = start(TwoStepInternetDialog.class, gateIntent);
		clickText(wrong, "OK");
		assertEquals("Niepoprawny kod!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(wrong).getNextStartedActivity());
		assertTrue(wrong.isFinishing());
	}

	@Test
	public void deleteRemovesBookFilesAndLibraryEntry() throws InterruptedException {
		CzytajKsiazke ksiazka = openFreeBook();
		clickText(ksiazka, "Usuń");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ksiazka.isFinishing());
		assertFalse(new File(ksiazka.getFilesDir(), "books/" + KAPTUREK).exists());
		assertFalse(bought(KAPTUREK));
		assertEquals(0, UzytkownikAdapter.getInstance().getCount());
	}

	@Test
	public void shareOffersTextToSend() throws InterruptedException {
		CzytajKsiazke ksiazka = openFreeBook();
		clickText(ksiazka, "Podziel się");
		Intent chooser = shadowOf(ksiazka).getNextStartedActivity();
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("iCzytam"));
	}

	@Test
	public void noInternetDialogRetriesOnlyOnceConnected() throws InterruptedException {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		// With no network info for mobile or wifi, the app sees no connection and shows its dialog
		// instead of downloading.
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		main = start(MainActivity.class, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Retrying while still offline leaves the dialog showing.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(dialog.isShowing());

		// With wifi reported as connected, the next retry closes the dialog and starts the
		// catalogue download.
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertFalse(dialog.isShowing());
		// The download started by the retry must still bring in all six covers.
		waitFor(() -> KsiazkaAdapter.getInstance().getImageCount() == 6);
	}
}
