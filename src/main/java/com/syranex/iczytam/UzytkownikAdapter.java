/*
 * Shared adapter that shows book covers two per row. UserContentLoader.addPath decodes each cover
 * into a downscaled bitmap and appends it together with the book name. Each change is followed by
 * a list refresh posted through the ListView registered with addTarget. getView fills each row's
 * left and right ImageButtons. Clicking one starts CzytajKsiazke with the book name. cleanup and
 * removeBook recycle bitmaps as they drop them.
 */
package com.syranex.iczytam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.Vector;

public class UzytkownikAdapter extends BaseAdapter {
    private Context mContext;
    private final String TAG = "UZYTKOWNIK_ADAPTER";
    private Vector<Element> images = null;
    private ListView target;
    /**
     * Lazily created singleton; setContext must be called before addPath or getView, as both read
     * mContext.
     */
    private static UzytkownikAdapter me = null;

    public static UzytkownikAdapter getInstance() {
    	if (me == null)
    		me = new UzytkownikAdapter();
		return me;
    }

    private UzytkownikAdapter() {
    	
    }

    public void setContext(Context c) {
    	mContext = c;
    }
    
    public Bitmap getBitmap(int position) {
    	// Returns null for any position past the end instead of throwing.
    	if (images != null && images.size() >= position + 1) {
   			return images.elementAt(position).image;
    	}
    	else
    		return null;
    }
    
    public void addTarget(ListView t) {
    	target = t;
    	// Refreshes a newly attached list when covers were already loaded before it existed.
    	if (images != null) {
            target.post(new Runnable() {
            	@Override
            	public void run() {
            		me.notifyDataSetChanged();
                }
            });
    	}
    }
    
    public void addPath(String newPath, String name) {
    	if (images == null) {
    		images = new Vector<Element>();
    	}
		// The target box is 150×100 dp in pixels; at density 2 that is 300×200 px.
		float scale = mContext.getResources().getDisplayMetrics().density;
		int pixelHeight = Math.round(100 * scale);
		int pixelWidth = Math.round(150 * scale);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only reads the image size, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(newPath, options);
		int height = options.outHeight;
	    int width = options.outWidth;
	    int heightRatio = height / pixelHeight;
	    int widthRatio = width / pixelWidth;
	    int inSampleSize;
	    // Example: a 900×1000 image against a 300×200 box gives heightRatio 5 and widthRatio 3.
	    // The smaller ratio, 3, is kept so both decoded sides stay at or above the box. A ratio of
	    // 0 or 1 decodes at full size.
	    if (heightRatio < widthRatio)
	       inSampleSize = heightRatio;
	    else
	        inSampleSize = widthRatio;
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(newPath, options);
        // A file that fails to decode is silently skipped, so no row slot is taken.
        if (bmp != null) {
            Element nowy = new Element();
    		nowy.image = bmp;
    		nowy.name = name;
    		images.add(nowy);
            if (target != null) {
                // Posting queues notifyDataSetChanged on the ListView's UI thread rather than
                // running it on the calling thread.
                target.post(new Runnable() {
                	@Override
                	public void run() {
                		me.notifyDataSetChanged();
                    }
                });
    		}
        }
    }

	public void cleanup() {
		if (images == null)
			return;
		// Recycles every bitmap and drops the vector; the next addPath starts a new one.
		for (Element b : images) {
			if (b.image != null)
				b.image.recycle();
		}
		images = null;
	}
	
	public boolean removeBook(String name) {
		for (Element b : images) {
			if (b.name.equals(name)) {
				if (b.image != null)
					b.image.recycle();
				// Returning right after the removal keeps the for-each iterator from being
				// advanced over a modified vector.
				images.remove(b);
				me.notifyDataSetChanged();
				return true;
			}
		}
		return false;
	}

    static class Element {
    	Bitmap image;
    	String name;
    }
	
    static class RowHolder {
    	/**
    	 * Caches both buttons in the row's tag so recycled rows skip findViewById.
    	 */
    	ImageButton left;
    	ImageButton right;
    }
    
    // Each row shows two covers side by side
    public int getCount() 
	{
		// Ceiling of half the cover count: 5 covers give 3 rows, the last showing only a left
		// cover.
		return images == null ? 0 : images.size() / 2 + (images.size() % 2);
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RowHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
    		row = inflater.inflate(R.layout.element_siatki, null);
            holder = new RowHolder();
            holder.left = (ImageButton) row.findViewById(R.id.okladka_lewa);
            holder.right = (ImageButton) row.findViewById(R.id.okladka_prawa);
            row.setTag(holder);
        } else {
        	holder = (RowHolder) convertView.getTag();
        }
    	if (images == null) {
        	holder.left.setImageBitmap(null);
        	holder.left.setClickable(false);
        	holder.right.setImageBitmap(null);
        	holder.right.setClickable(false);
	    }
        else {
	        // Row p shows covers 2p and 2p+1. This branch handles a full pair; the next one
	        // handles a lone last cover.
	        if (images.size() >= position * 2 + 2) {
	        	holder.left.setImageBitmap(images.elementAt(position * 2).image);
	        	holder.left.setClickable(true);
	        	// The index is stored on the button and read back at click time, since recycled
	        	// rows get their tag overwritten for their new position.
	        	holder.left.setTag(Integer.valueOf(position * 2));
	        	holder.left.setOnClickListener(new View.OnClickListener() {
	        			@Override
	        			public void onClick(View v) {
	        				int pos = ((Integer)v.getTag()).intValue();
	        				Element klik = images.elementAt(pos);
        					Intent intent = new Intent(mContext, CzytajKsiazke.class);
        					intent.putExtra("NAME", klik.name);
        					mContext.startActivity(intent);
	        			}
	        		});
	        	
	        	holder.right.setImageBitmap(images.elementAt(position * 2 + 1).image);
	        	holder.right.setClickable(true);
	        	holder.right.setTag(Integer.valueOf(position * 2 + 1));
	        	holder.right.setOnClickListener(new View.OnClickListener() {
	        			@Override
	        			public void onClick(View v) {
	        				int pos = ((Integer)v.getTag()).intValue();
	        				Element klik = images.elementAt(pos);
        					Intent intent = new Intent(mContext, CzytajKsiazke.class);
        					intent.putExtra("NAME", klik.name);
        					mContext.startActivity(intent);
	        			}
	        		});
	        }
	        else if (images.size() == position * 2 + 1) {
	        	holder.left.setImageBitmap(images.elementAt(position * 2).image);
	        	holder.left.setClickable(true);
	        	holder.left.setTag(Integer.valueOf(position * 2));
	        	holder.left.setOnClickListener(new View.OnClickListener() {
	        			@Override
	        			public void onClick(View v) {
	        				int pos = ((Integer)v.getTag()).intValue();
	        				Element klik = images.elementAt(pos);
        					Intent intent = new Intent(mContext, CzytajKsiazke.class);
        					intent.putExtra("NAME", klik.name);
        					mContext.startActivity(intent);
	        			}
	        		});
	        	// The unused right slot is cleared so a recycled row does not keep showing a stale
	        	// cover.
	        	holder.right.setImageBitmap(null);
	        	holder.right.setClickable(false);
	        }
        }
		return row;
	}

}
