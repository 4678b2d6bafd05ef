/*
 * A WebView that reports taps to a single listener. Every touch event is still passed on to normal
 * WebView handling. The press point is saved on ACTION_DOWN and compared on ACTION_UP.
 */
package com.syranex.iczytam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class CzytajWebView extends WebView {
    public interface CzytajWebViewTapListener {
        public abstract void onCzytajWebViewTap();
    }

    private final String TAG = "CZYTAJ_WEBVIEW";

    private float startX = 0.0f;
    private float startY = 0.0f;

    private CzytajWebViewTapListener delegate = null;

    public CzytajWebView(Context context) {
        super(context);
    }

    public CzytajWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CzytajWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A new listener replaces the previous one; only one is kept.
     */
    public void addTapListener(CzytajWebViewTapListener newDelegate) {
        this.delegate = newDelegate;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.startX = x;
            this.startY = y;
        }

        // a release close to the press point counts as a tap
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The squared distance is compared with 10, so the finger may move only about three
            // pixels. A move of dx 2 and dy 2 gives 8, which is a tap; dx 3 and dy 2 gives 13,
            // which is not.
            if ((float) (Math.pow(x - this.startX, 2) + Math.pow(y - this.startY, 2)) < 10) {
                if (delegate != null)
                    delegate.onCzytajWebViewTap();
            }
        }

        // Every event reaches WebView handling, so taps never block scrolling or links.
        return super.onTouchEvent(event);
    }

}
