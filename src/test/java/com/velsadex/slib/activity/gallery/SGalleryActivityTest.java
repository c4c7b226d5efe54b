package com.velsadex.slib.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.list.SGalleryFolderListView;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SGalleryActivityTest {
    /**
     * The device's media library: two pictures in one camera folder, served as PNG files.
     */
    public static class Media extends ContentProvider {
        private static final String[][] ROWS = {
                {"1", "one", "/sdcard/DCIM/Camera/one.png", "Camera"},
                {"2", "two", "/sdcard/DCIM/Camera/two.png", "Camera"},
        };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] row : ROWS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns._ID: values[i] = Long.parseLong(row[0]); break;
                        case MediaStore.MediaColumns.TITLE: values[i] = row[1]; break;
                        case MediaStore.MediaColumns.DATA: values[i] = row[2]; break;
                        default: values[i] = row[3];
                    }
                }
                c.addRow(values);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                File f = File.createTempFile("media", ".png");
                ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void listsFolderPicksAndClips() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // As the avatar row starts it: one picture, clipped to a 256 px circle.
        Intent intent = new Intent().putExtra("EXTRA_SEL_MAX", 0).putExtra("EXTRA_CLIP_SUFFIX", "_av")
                .putExtra("EXTRA_CLIP_SHAPE", 2).putExtra("EXTRA_CLIP_R", 256f);
        SGalleryActivity activity = Robolectric.buildActivity(SGalleryActivity.class, intent).setup().get();
        SMediaLibView grid = activity.findViewById(R.id.smv_photo);
        SGalleryFolderListView folders = activity.findViewById(R.id.slv_folder);

        waitFor(() -> grid.getItemListSize() == 2 && grid.getItem(0).getData(SMediaInfo.class) != null);
        assertEquals(2, grid.getItemListSize());
        // "All pictures", then the camera folder with both pictures
        assertEquals(2, folders.getItemListSize());
        SGalleryFolderListView.ItemData camera = SGalleryFolderListView.getData(folders.getItem(1));
        assertEquals("Camera", camera.getName());
        assertEquals("/sdcard/DCIM/Camera", camera.getPath());

        folders.performItemOnClick(folders.getItem(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one", grid.getItem(0).getData(SMediaInfo.class).name);

        // Tap the picture, confirm the preview, confirm the clip.
        grid.performItemOnClick(grid.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.sib_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.sib_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(1, shadow.getResultCode());
        String path = shadow.getResultIntent().getStringExtra(SGalleryActivity.EXTRA_RESULT_CLIP);
        assertTrue(path, path.endsWith("one_av.png"));
        assertTrue(new File(path).length() > 0);
    }
}
