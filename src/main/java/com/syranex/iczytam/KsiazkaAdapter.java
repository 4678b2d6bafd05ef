/*
 * Feeds a ListView with cover images laid out two per row, each tied to a plistPos; tapping a
 * cover starts KupKsiazke with that value as the POSITION extra. One shared instance is kept in a
 * static field, so covers loaded by addPath last until cleanup() and reach whichever ListView last
 * called addTarget. setContext must be called before addPath or getView, because both use the
 * stored context. Refreshes are posted to the target ListView, so notifyDataSetChanged runs on the
 * UI thread.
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
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Vector;

public class KsiazkaAdapter extends BaseAdapter {
	private final String 			TAG="KSIAZKA_ADAPTER";
	private Context 				mContext;
	private Vector<Element>			images=null;
	private static KsiazkaAdapter 	me=null;
	private ListView 				target;
	
	private KsiazkaAdapter(){};
	
	public static KsiazkaAdapter getInstance(){
		if (me==null){
			me=new KsiazkaAdapter();
		}
		return me;
	}
	
	public void setContext(Context c){
		mContext=c;
	}
	
	public int getImageCount(){
		return (images!=null)?images.size():0;
	}
	
	public Bitmap getBitmap(int position){
		// Returns null when position is past the loaded covers or when none are loaded.
		return ((images!=null)&&(images.size()>=position+1))?images.elementAt(position).image:null;
	}
	
	/**
	 * Addujemy referencję do listview na którym sie uzywa obiekt
	 * Sprawdzamy czy ma dane. Jesli takie ma, to uruchamiamy notifyDataSetChanged
	 * @param t
	 */
	public void addTarget(ListView t){
		target=t;
		// When covers were loaded before the view was attached, a refresh is posted so they appear
		// at once. With no covers, nothing is posted.
		if (images!=null){
			target.post(new Runnable(){
				public void run(){
					me.notifyDataSetChanged();
				}
			});
		}
	}
	
	public void addPath(String newPath, int plistPos){
		if (images==null){
			images=new Vector<Element>();
		}
		
		// The target cover size is 150 by 100 density-independent pixels, which at density 2 is
		// 300 by 200 pixels.
		float 			scale=mContext.getResources().getDisplayMetrics().density;
		int				pixelHeight=Math.round(100 * scale);
		int				pixelWidth=Math.round(150 * scale);
        Bitmap 			bmp;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int height, width;
        BitmapFactory.decodeFile(newPath, options);
        height = options.outHeight;
        width = options.outWidth;
      
        int heightRatio = height / pixelHeight;
        int widthRatio = width / pixelWidth;
        
        // Mniejszy ze wspolczynnikow
        if (heightRatio >= widthRatio) {
        	options.inSampleSize = widthRatio;
        }
        else {
        	options.inSampleSize = heightRatio;
        }
        options.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeFile(newPath, options);
		// A file that fails to decode is skipped: nothing is added and no refresh is posted.
		if (bmp!=null){
			Element nowy=new Element();
			nowy.image=bmp;
			nowy.plistPos=plistPos;
			images.add(nowy);
			
			// Jesli juz zostalo ustawione, ze addTarget() zostalo wywolane, 
			// to uruchommy to na UI
			if (target!=null){
				target.post(new Runnable(){
					public void run(){
						me.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
	/**
	 * Recycles every bitmap and drops the list, so getCount returns 0 until addPath loads covers
	 * again.
	 */
	public void cleanup(){
		// Zwolnic zasoby Bitmap'
		if (images!=null){
			for(Element b:images){
				if (b.image!=null) b.image.recycle();
			}
			images=null;
		}
	}
	
	@Override
	// licznik wierszy, a nie kołderek!!!!
	public int getCount() {
		// Counts rows, not covers: two covers fit per row and an odd last cover gets its own row,
		// so 5 covers give 2+1 = 3 rows.
		return (images==null)?0:(images.size()/2)+(images.size()%2);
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
		LayoutInflater inflater=(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row=null;
		RowHolder holder=null;
		
		if (convertView==null){
			row=inflater.inflate(R.layout.element_siatki, null);
			holder=new RowHolder();
			holder.left=(ImageButton)row.findViewById(R.id.okladka_lewa);
			holder.right=(ImageButton)row.findViewById(R.id.okladka_prawa);
			row.setTag(holder);
		}
		else{
			row=convertView;
			holder=(RowHolder)convertView.getTag();
		}
		

		ImageView lewyDeskryptor=(ImageView)row.findViewById(R.id.lewy_deskryptor);
		ImageView prawyDeskryptor=(ImageView)row.findViewById(R.id.prawy_deskryptor);
		
		// Czy jest zdjecie po prawej
		if (images==null){
			holder.left.setImageBitmap(null);
			holder.left.setClickable(false);
			
			holder.right.setImageBitmap(null);
			holder.right.setClickable(false);
		}
		else if (images.size()>=(position*2)+2){
			holder.left.setImageBitmap(images.elementAt(position*2).image);
			holder.left.setClickable(true);
			// The cover index is stored on the button and read back in the listener, so a recycled
			// button opens the cover it now shows.
			holder.left.setTag(new Integer(position*2));
			holder.left.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					int pos=((Integer)v.getTag()).intValue();
					Element klik=images.elementAt(pos);
					
					Intent intent=new Intent(mContext,KupKsiazke.class);
					intent.putExtra("POSITION", klik.plistPos);
					mContext.startActivity(intent);
				}});
			
			holder.right.setImageBitmap(images.elementAt((position*2)+1).image);
			holder.right.setClickable(true);
			holder.right.setTag(new Integer((position*2)+1));
			holder.right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int pos=((Integer)v.getTag()).intValue();
					Element klik=images.elementAt(pos);
					
					Intent intent=new Intent(mContext,KupKsiazke.class);
					intent.putExtra("POSITION", klik.plistPos);
					mContext.startActivity(intent);
				}});
		}
		// oddzielonzy przypadek dla ostatniego kolka w wierszu
		else if (images.size()==(position*2)+1){
			holder.left.setImageBitmap(images.elementAt(position*2).image);
			holder.left.setClickable(true);
			holder.left.setTag(new Integer(position*2));
			holder.left.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					int pos=((Integer)v.getTag()).intValue();
					Element klik=images.elementAt(pos);
					
					Intent intent=new Intent(mContext,KupKsiazke.class);
					intent.putExtra("POSITION", klik.plistPos);
					mContext.startActivity(intent);
				}});
			
			holder.right.setImageBitmap(null);
			holder.right.setClickable(false);
		}
		
		// Badges depend only on row position. Rows 0 and 1 mark both slots and row 2 marks its
		// left slot, so the first five cover slots get the gratis drawable.
		if (position<2){
			lewyDeskryptor.setImageResource(R.drawable.gratis);
			prawyDeskryptor.setImageResource(R.drawable.gratis);
		}
		else if (position==2){
			lewyDeskryptor.setImageResource(R.drawable.gratis);
			prawyDeskryptor.setImageDrawable(null);
		}
		else{
			prawyDeskryptor.setImageDrawable(null);
			lewyDeskryptor.setImageDrawable(null);
		}
		
		return row;
	}
	
	static class RowHolder{
		ImageButton left;
		ImageButton right;
	}
	
	static class Element{
		Bitmap image;
		int plistPos;
	}
	
}
