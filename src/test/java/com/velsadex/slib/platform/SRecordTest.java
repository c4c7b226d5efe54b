/*
 * Checks that SRecord.clearImageCache deletes files in Glide's disk cache directory under the app
 * cache.
 */
package com.velsadex.slib.platform;

import static com.velsadex.slib.account.AccountFlow.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SRecordTest {
    @Test
    public void clearImageCacheEmptiesGlidesDiskCache() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Initialises Glide for the app, so its disk cache lives in the default
        // image_manager_disk_cache folder.
        Glide.get(app);
        File dir = new File(app.getCacheDir(), "image_manager_disk_cache");
        dir.mkdirs();
        File cached = new File(dir, "key.0");
        assertTrue(cached.createNewFile());
        SRecord.clearImageCache(app);
        // The test waits rather than asserting at once, so the clearing may finish after
        // clearImageCache returns.
        waitFor(() -> !cached.exists());
    }
}
