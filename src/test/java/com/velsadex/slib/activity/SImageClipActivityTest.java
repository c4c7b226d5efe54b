/*
 * Runs SImageClipActivity on its own, with no parent screen, and checks the result code and clip
 * file it leaves after OK. Clipping completes off the main thread, so each test clicks OK and then
 * alternates short real sleeps with main-looper idles until the activity finishes or the round
 * limit runs out. Results are read through Robolectric's activity shadow.
 */
package com.velsadex.slib.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;

/**
 * Native graphics make bitmaps hold real pixels, so the saved and decoded clip can be checked by
 * size and colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SImageClipActivityTest {
    /** Started with no image and none picked: OK saves nothing, so no path comes back. */
    @Test
    public void okWithNoImageReturnsNoClip() throws Exception {
        SImageClipActivity activity = Robolectric.buildActivity(SImageClipActivity.class).setup().get();
        activity.findViewById(R.id.slib_ica_lay_sel_ok).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // With nothing to clip the code is 2, not the 1 the clip test gets, and no path is read.
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    /** Started first with a local image: no gallery, the image clipped to the size asked for. */
    @Test
    public void clipsTheImageItIsStartedWith() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Bitmap src = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLUE);
        // A 40 x 30 solid blue picture saved under the private name pic, which the intent's
        // EXTRA_SRC_IMG refers to.
        SFileManager.saveImageFile(SFileManager.getPrivateImagePath(app, "pic"), src, 90, true);

        Intent intent = new Intent(app, SImageClipActivity.class).putExtra("EXTRA_SRC_IMG", "pic")
                .putExtra("EXTRA_CLIP_SHAPE", SImageClipActivity.SHAPE_RECT)
                .putExtra("EXTRA_CLIP_W", 64f).putExtra("EXTRA_CLIP_H", 32f).putExtra("EXTRA_CLIP_R", 64f);
        SImageClipActivity activity = Robolectric.buildActivity(SImageClipActivity.class, intent).setup().get();
        // An image given at start hides the gallery strip.
        assertEquals(View.GONE, activity.findViewById(R.id.slib_ica_lay_gallery).getVisibility());
        activity.findViewById(R.id.slib_ica_lay_sel_ok).performClick();
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra(SImageClipActivity.EXTRA_RESULT_CLIP);
        Bitmap out = BitmapFactory.decodeStream(new FileInputStream(path));
        // The clip has the asked size, 64 x 32, not the 40 x 30 source size, and its centre (32,
        // 16) is still blue.
        assertEquals(64, out.getWidth());
        assertEquals(32, out.getHeight());
        assertEquals(Color.BLUE, out.getPixel(32, 16));
    }
}
