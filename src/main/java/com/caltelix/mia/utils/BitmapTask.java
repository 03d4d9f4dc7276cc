/*
 * Decodes a Base64 string, without line wrapping, into a Bitmap off the main thread as an
 * AsyncTask.
 */
package com.caltelix.mia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

public class BitmapTask extends AsyncTask<Void, Void, Bitmap> {
    private String image;

    public BitmapTask(String image) {
        this.image = image;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            if (image != null) {
                byte[] imageAsBytes = Base64.decode(image, Base64.NO_WRAP);
                return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            }
        } catch (Exception e) {
            CrashUtil.logException(e);
        }
        // Reached for a null string or after a Base64 or decode exception, which is logged through
        // CrashUtil first.
        return null;
    }
}
