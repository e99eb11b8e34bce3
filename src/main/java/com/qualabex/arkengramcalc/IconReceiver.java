/*
 * Unpacks the single icon table the icon sender completes with, mapping image names to bitmaps,
 * into a typed callback.
 */
package com.qualabex.arkengramcalc;

import android.graphics.Bitmap;

import java.util.Hashtable;

public abstract class IconReceiver extends Sender.SimpleReceiver<Object, Hashtable<String, Bitmap>> {
    @Override
    public void onComplete(Hashtable<String, Bitmap>... hashtables) {
        onComplete(hashtables[0]);
    }
    abstract public void onComplete(Hashtable<String, Bitmap> icons);
}
