/*
 * Reader screen for one chapter, found from the NAME and CHAPTER extras. It loads the chapter's
 * html into the tap-aware web view and plays its mp3, with a seek bar, a play/pause toggle and
 * three text sizes. A background thread polls the player once a second to move the seek bar and
 * the time label. That thread is stopped by clearing threadCanContinue, and a new thread is built
 * on each resume or replay, since a Thread can be started only once. musicState tracks the player,
 * and resumeSound carries whether playback should start again across pause, restore and
 * preparation.
 */
package com.syranex.iczytam;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Locale;

public class Czytajnik extends Activity implements CzytajWebView.CzytajWebViewTapListener,
		SeekBar.OnSeekBarChangeListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private CzytajWebView webView;
	private MediaPlayer player;
	private SeekBar progress;
	private TextView musicText;
	private TextView musicTextCurrent;
	private ImageButton musicControl;
	private ImageButton textSizeButton;
	private Thread seekbarUpdater;
	private LinearLayout bottom;
	private ProgressBar loader;

	private final String TAG = "CZYTAJNIK";

	/**
	 * Whether the bottom settings bar is visible; it starts true and flips on each tap.
	 */
	private boolean optionsShown = true;

	/**
	 * Text size step from 0 to 2, cycled by changeTextSize.
	 */
	private int currentSize = 0;
	private int musicLength;
	/**
	 * Playback position in ms restored from saved state; it is applied once the player is
	 * prepared.
	 */
	private int currentPosition = 0;

	/**
	 * volatile because the updater thread reads it while the UI thread clears it.
	 */
	private volatile boolean threadCanContinue = true;
	/**
	 * Set by onPause. The first onResume after onCreate therefore does nothing, and onPrepared
	 * starts the first updater.
	 */
	private boolean afterPause = false;
	/**
	 * Starts true, so a freshly opened chapter plays as soon as the player is prepared.
	 */
	private boolean resumeSound = true;
	/**
	 * While the user drags, the updater leaves the time label to onProgressChanged.
	 */
	private boolean dragging = false;

	private enum MusicState {
		NO_INIT, PLAYING, PAUSED, STOPPED, FINISHED
	};

	private MusicState musicState = MusicState.NO_INIT;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.czytajnik);

		Intent source = this.getIntent();
		final String name = source.getStringExtra("NAME");
		// Chapter numbers are 1-based, default 1, and name the rozN folder.
		final int rozdzial = source.getIntExtra("CHAPTER", 1);

		progress = (SeekBar) this.findViewById(R.id.musicTime);
		progress.setOnSeekBarChangeListener(Czytajnik.this);

		Typeface font = Typeface.createFromAsset(this.getAssets(), "czcionka.ttf");
		musicText = (TextView) findViewById(R.id.musicTimeTextTotal);
		musicText.setTypeface(font);

		musicTextCurrent = (TextView) findViewById(R.id.musicTimeTextCurrent);
		musicTextCurrent.setTypeface(font);

		musicControl = (ImageButton) findViewById(R.id.musicButton);

		loader = (ProgressBar) this.findViewById(R.id.loader);
		textSizeButton = (ImageButton) findViewById(R.id.textSizeButton);

		this.setupThread();

		File dir = new File(this.getFilesDir() + "/books/" + name + "/roz" + rozdzial);
		File[] contents = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				final String lowercaseName = name.toLowerCase(Locale.US);
				// The macOS metadata folder and the chapter audio are left out, so the count shows
				// whether the html sits alone in one subfolder.
				return !lowercaseName.equals("__macosx") && !lowercaseName.equals("audio.mp3");
			}
		});

		// the audio stays in the chapter directory even when the html sits in a single subdirectory
		File audioDir = dir;
		// For example, a folder holding one subdirectory plus audio.mp3 leaves a single entry, so
		// the html is looked for inside that subdirectory.
		if (contents != null && contents.length == 1) {
			dir = contents[0];
		}

		File[] html = dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase(Locale.US).endsWith(".html");
			}
		});
		File[] audio = audioDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase(Locale.US).endsWith(".mp3");
			}
		});

		// listFiles returns null when dir is not a readable directory; the else branch reports
		// that case.
		if (html != null) {
			if (html.length == 0) {
				Toast.makeText(this, "Brak html'a!", Toast.LENGTH_LONG).show();
			} else if (html.length == 1) {
				this.webView = (CzytajWebView) this.findViewById(R.id.htmlContainer);
				this.webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						Czytajnik.this.loader.setVisibility(View.GONE);
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						Intent intent = new Intent(Czytajnik.this, TwoStepInternetDialog.class);
						intent.putExtra("uri", url);
						Czytajnik.this.startActivity(intent);

						return true;
					}

				});

				this.webView.addTapListener(this);
				this.webView.loadUrl("file://" + html[0].getPath());
				this.bottom = (LinearLayout) findViewById(R.id.settingsContainer);

				if (audio.length == 0) {
					Log.wtf(TAG, "audio nie ma!");
				} else {
					FileInputStream fs = null;
					try {
						fs = new FileInputStream(audio[0]);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}

					this.player = new MediaPlayer();
					if (player != null) {
						player.setOnPreparedListener(this);
						player.setOnCompletionListener(this);
						try {
							if (fs != null) {
								// The player keeps its own use of the descriptor, so the stream
								// can be closed right after setDataSource.
								player.setDataSource(fs.getFD());
								fs.close();
							}
							// Preparation finishes in onPrepared, which sets the length, seeks and
							// may start playback.
							player.prepareAsync();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			Toast.makeText(this, "O_o", Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The loop ends after its current sleep; dropping the field makes onResume build a fresh
		// thread.
		threadCanContinue = false;
		seekbarUpdater = null;
		afterPause = true;

		if (player != null) {
			if (musicState == MusicState.PLAYING) {
				// Remembers that audio was playing so onResume restarts it; a paused or finished
				// track is left as it is.
				resumeSound = true;
				musicState = MusicState.PAUSED;
				player.pause();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (afterPause) {
			if (player != null) {
				if (resumeSound) {
					resumeSound = false;
					musicState = MusicState.PLAYING;
					player.start();
				}
			}
			threadCanContinue = true;
			setupThread();
			// setupThread has just built a new thread, so this start never hits an already started
			// one.
			seekbarUpdater.start();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		threadCanContinue = false;
		seekbarUpdater = null;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}

	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Saves the position in ms and whether playback should resume; onPrepared seeks to the
		// saved time.
		out.putInt("TIME", player != null ? player.getCurrentPosition() : 0);
		out.putBoolean("RESUME", resumeSound);
	}

	@Override
	protected void onRestoreInstanceState(Bundle in) {
		currentPosition = in.getInt("TIME");
		resumeSound = in.getBoolean("RESUME");
		// False means the user had paused, so the toggle shows the sound-off icon even before the
		// player is ready.
		if (!resumeSound) {
			musicControl.setImageDrawable(getResources().getDrawable(R.drawable.dzwiek_off));
		}
		super.onRestoreInstanceState(in);
	}

	@Override
	public void onCzytajWebViewTap() {
		if (optionsShown)
			bottom.setVisibility(View.GONE);
		else
			bottom.setVisibility(View.VISIBLE);
		optionsShown = !optionsShown;
	}

	private void setupThread() {
		// Creates the updater but does not start it; callers start it, and a stopped thread is
		// replaced rather than restarted.
		threadCanContinue = true;

		seekbarUpdater = new Thread() {
			@Override
			public void run() {
				try {
					while (threadCanContinue) {
						// Reads the player from this worker thread, and uses zero when there is no
						// player.
						final int current = player != null ? player.getCurrentPosition() : 0;
						if (!dragging) {
							// For example, 125400 ms gives 125 s, which is 2 minutes and 5
							// seconds, shown as 02:05.
							final int totalSeconds = current / 1000;
							final int minutes = totalSeconds / 60;
							final int second = totalSeconds - minutes * 60;

							// The label must be changed on the UI thread, hence post.
							musicTextCurrent.post(new Runnable() {
								@Override
								public void run() {
									musicTextCurrent.setText((minutes < 10 ? "0" : "") + minutes + ":"
											+ (second < 10 ? "0" : "") + second);
								}
							});
						}
						// The seek bar value is set even while dragging; only the label update is
						// skipped.
						progress.setProgress(current);
						// A cleared flag takes effect after at most this one-second sleep.
						sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		};
	}

	/**
	 * PLAYING and PAUSED just toggle the player and the icon. FINISHED rewinds to 0 and starts a
	 * new updater, because onCompletion ended the loop. NO_INIT and STOPPED do nothing.
	 */
	public void switchMusicState(View v) {
		if (player != null) {
			switch (musicState) {
			case PLAYING:
				musicState = MusicState.PAUSED;
				player.pause();
				musicControl.setImageDrawable(getResources().getDrawable(R.drawable.dzwiek_off));
				break;
			case PAUSED:
				musicState = MusicState.PLAYING;
				musicControl.setImageDrawable(getResources().getDrawable(R.drawable.dzwiek_on));
				player.start();
				break;
			case FINISHED:
				musicState = MusicState.PLAYING;
				progress.setProgress(0);
				player.seekTo(0);
				this.setupThread();
				seekbarUpdater.start();
				player.start();
				musicControl.setImageDrawable(getResources().getDrawable(R.drawable.dzwiek_on));
			default:
				break;
			}
		}
	}

	public void changeTextSize(View v) {
		final WebSettings webSettings = this.webView.getSettings();
		final int apiVersion = Build.VERSION.SDK_INT;

		// Cycles 0, 1, 2, 0.
		currentSize = (currentSize + 1) % 3;

		// Older platforms offer only fixed size steps; newer ones take a percentage of 100, 150 or
		// 200.
		if (apiVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			switch (currentSize) {
			case 0:
				webSettings.setTextSize(WebSettings.TextSize.NORMAL);
				break;
			case 1:
				webSettings.setTextSize(WebSettings.TextSize.LARGER);
				break;
			case 2:
				webSettings.setTextSize(WebSettings.TextSize.LARGEST);
				break;
			}
		} else {
			webSettings.setTextZoom(100 + (50 * currentSize));
		}

		switch (currentSize) {
		case 0:
			textSizeButton.setImageDrawable(getResources().getDrawable(R.drawable.mala));
			break;
		case 1:
			textSizeButton.setImageDrawable(getResources().getDrawable(R.drawable.srednia));
			break;
		case 2:
			textSizeButton.setImageDrawable(getResources().getDrawable(R.drawable.duza));
			break;
		}

		this.webView.reload();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek the player. Updater-driven changes have fromUser false, so they
		// never feed back into seekTo.
		if (fromUser) {
			if (player != null) {
				player.seekTo(progress);
			}
			final int totalSeconds = progress / 1000;
			final int minutes = totalSeconds / 60;
			final int second = totalSeconds - minutes * 60;

			musicTextCurrent.setText((minutes < 10 ? "0" : "") + minutes + ":" + (second < 10 ? "0" : "") + second);
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar sb) {
		// Pauses during the drag without changing musicState, so onStopTrackingTouch resumes only
		// a track that was playing.
		dragging = true;
		if (player != null)
			player.pause();

	}

	@Override
	public void onStopTrackingTouch(SeekBar sb) {
		dragging = false;
		if (musicState == MusicState.PLAYING && player != null) {
			player.start();
		}

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		musicState = MusicState.FINISHED;
		// Ends the updater loop; the FINISHED case of switchMusicState starts a new one for a
		// replay.
		threadCanContinue = false;
		musicControl.setImageDrawable(getResources().getDrawable(R.drawable.dzwiek_off));

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The duration is in ms, the same unit as getCurrentPosition, so seek bar values map
		// straight to player positions.
		musicLength = mp.getDuration();
		progress.setMax(musicLength);

		final int totalSeconds = musicLength / 1000;
		final int minutes = totalSeconds / 60;
		final int second = totalSeconds - minutes * 60;

		musicText.setText(" / " + (minutes < 10 ? "0" : "") + minutes + ":" + (second < 10 ? "0" : "") + second);

		// A restored position is applied before any start, so playback resumes from there.
		if (currentPosition != 0) {
			mp.seekTo(currentPosition);
		}

		if (resumeSound) {
			mp.start();
			musicState = MusicState.PLAYING;
			resumeSound = false;
		} else {
			musicState = MusicState.PAUSED;
		}

		// Left before the audio was ready: onResume starts, or has started, the updater instead.
		if (seekbarUpdater != null && seekbarUpdater.getState() == Thread.State.NEW)
			seekbarUpdater.start();

	}

	// swallows clicks so they don't reach views underneath
	public void dummyClick(View v) {

	}

}
