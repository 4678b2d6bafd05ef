/*
 * Feeds the user's stored books into the shared UzytkownikAdapter. doWork re-reads the book list
 * from DatabaseController and adds a cover path and name for every index past the last one already
 * added. create replaces the process-wide instance that getInstance returns. disableLoad can stop
 * a running doWork from another thread after its current book.
 */
package com.syranex.iczytam;

import android.content.Context;

import java.util.List;

public class UserContentLoader {
	private static UserContentLoader me = null;
	private UzytkownikAdapter target = null;
	private Context ctx;
	private List<String> books = null;
	private String path;
	/**
	 * currentObject is the last book index handed to the adapter; previousObjects is the last
	 * index covered by a completed doWork. Both start at -1, meaning nothing is loaded yet.
	 */
	private int currentObject = -1;
	private int maxObjects = -1;
	private int previousObjects = -1;
	private boolean canContinue = true;
	private final String TAG = "USER_CONTENT_LOADER";

	public static UserContentLoader getInstance() {
		return me;
	}
	
	public static UserContentLoader create(UzytkownikAdapter adapter, Context context) {
		me = new UserContentLoader(adapter, context);
		return me;
	}

	private UserContentLoader(UzytkownikAdapter adapter, Context context) {
		ctx = context;
		path = context.getFilesDir().toString();
		target = adapter;
	}

	public synchronized void disableLoad() {
		canContinue = false;
	}

	/**
	 * Keeps both indices in step after a book is deleted, so the next doWork does not skip a newly
	 * added book.
	 */
	public void remove() {
		previousObjects--;
		currentObject--;
	}
    
	public void doWork() {
		DatabaseController dc = new DatabaseController(ctx);
		dc.open();
		books = dc.getAllUserBooks();
		dc.close();
		
		if (books == null)
			maxObjects = 0;
		else
			maxObjects = books.size();

		// Example: a first run with 3 books adds indices 0–2; a later run with 5 books adds only 3
		// and 4. With no books, -1 < -1 fails and nothing is added.
		if (previousObjects < maxObjects-1) {
			while (currentObject < maxObjects-1) {
				currentObject++;
				target.addPath(path + "/books/" + books.get(currentObject) + "/cover.jpg", books.get(currentObject));
				synchronized (this) {
					if (canContinue == false) {
						// Stopping here leaves previousObjects untouched, so a later run resumes
						// from currentObject.
						return;
					}
				}
			}
		}
		previousObjects = maxObjects - 1;
	}
}
