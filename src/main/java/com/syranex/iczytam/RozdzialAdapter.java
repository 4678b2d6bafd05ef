/*
 * Lists the chapters of one book from the content plist and marks each as downloaded or not, by
 * checking for its roz<n> directory under mainDir every time a row is bound. The most recently
 * constructed adapter is kept in a static field, so TaskManager's worker can redraw whichever
 * chapter list is showing after each download. Rows are recycled through a holder that keeps the
 * title view.
 */
package com.syranex.iczytam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.File;

/**
 * One row per chapter of the book at plistPos. A chapter counts as downloaded once its directory
 * books/<name>/roz<n>/ exists; TaskManager creates it only when the download is complete.
 */
public class RozdzialAdapter extends BaseAdapter {
	/**
	 * Each new adapter replaces the previous one here; refreshOpen redraws only the latest.
	 */
	private static RozdzialAdapter open = null;
	private Context mContext;
	private NSArray chapters;
	private File mainDir;

	public RozdzialAdapter(Context c, int plistPos, File mainDir) {
		mContext = c;
		NSDictionary book = (NSDictionary) ContentPlist.getInstance(c).getRoot().objectAtIndex(plistPos);
		// getCount treats a null chapters array as an empty list.
		chapters = (NSArray) book.objectForKey("Chapters");
		this.mainDir = mainDir;
		open = this;
	}

	/**
	 * Called on the UI thread by TaskManager after each finished download.
	 */
	static void refreshOpen() {
		if (open != null)
			open.notifyDataSetChanged();
	}

	/**
	 * downloaded is recomputed on every bind, so a recycled row never keeps another chapter's
	 * state.
	 */
	static class RozdzialHolder {
		TextView nazwa;
		boolean downloaded;
	}

	@Override
	public int getCount() {
		return chapters == null ? 0 : chapters.count();
	}

	@Override
	public Object getItem(int position) {
		return chapters.objectAtIndex(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		RozdzialHolder holder;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.element_listy, parent, false);
			holder = new RozdzialHolder();
			holder.nazwa = (TextView) row.findViewById(R.id.nazwa_rozdzialu);
			row.setTag(holder);
		} else {
			holder = (RozdzialHolder) row.getTag();
		}
		// Chapters are numbered from 1: position 0 checks roz1, position 2 checks roz3.
		holder.downloaded = new File(mainDir, "roz" + (position + 1)).isDirectory();
		holder.nazwa.setText("Rozdział " + (position + 1) + (holder.downloaded ? "" : " (pobierz)"));
		return row;
	}
}
