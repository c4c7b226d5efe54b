package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Shares text through the system chooser, and draws a view into a bitmap for image sharing.
 */
public class SShare {
    private final Context mContext;

    /**
     * The context may be null, in which case share does nothing.
     */
    public SShare(Context context) {
        mContext = context;
    }

    public void share(String title, String text) {
        if (mContext == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The subject also serves as the chooser's title.
        Intent chooser = Intent.createChooser(intent, title);
        // Outside an activity the chooser needs its own task.
        if (!(mContext instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(chooser);
    }

    /**
     * Returns null when the view is missing or not laid out yet (zero size).
     */
    public static Bitmap saveShareViewAsBitmap(Activity activity, View view) {
        if (activity == null || view == null) return null;
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) return null;
        // ARGB_8888 keeps the view's transparent areas and costs four bytes a pixel: a 1080x1920
        // view needs about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws the view at its current size and content.
        view.draw(canvas);
        return bitmap;
    }
}
