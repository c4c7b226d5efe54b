/*
 * Takes a user from the account screen through SGalleryActivity to a new avatar, with a
 * ContentProvider declared here registered as the device media library. AccountFlow signs up and
 * moves between screens; the provider answers every query with the same two camera rows and every
 * file open with a fresh red 40 x 30 PNG. The test checks the folder list and grid built from
 * those rows, the clip file returned on confirm, the upload the server records, and the red
 * picture finally shown on the account screen and in the Me tab header.
 */
package com.velsadex.slib.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.AccountFlow;
import com.velsadex.slib.account.SAccInfoActivity;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.list.SGalleryFolderListView;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.AccountRoutes;
import standin.WithServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SGalleryActivityTest extends WithServer {
    /**
     * The device's media library: two pictures in one camera folder, served as red PNG files.
     */
    public static class Media extends ContentProvider {
        /**
         * Each row holds id, title, file path and folder name.
         */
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
            // Columns follow whatever projection the caller asks for; uri, selection, arguments
            // and sort are ignored, so every query gets both rows.
            MatrixCursor c = new MatrixCursor(projection);
            for (String[] row : ROWS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns._ID: values[i] = Long.parseLong(row[0]); break;
                        case MediaStore.MediaColumns.TITLE: values[i] = row[1]; break;
                        case MediaStore.MediaColumns.DATA: values[i] = row[2]; break;
                        // Any column other than id, title and data gets the folder name.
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
                // Each call writes a new temporary PNG with java.awt, solid red over its full 40 x
                // 30, and hands it out read-only; any failure becomes a RuntimeException.
                File f = File.createTempFile("media", ".png");
                BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = image.getGraphics();
                g.setColor(java.awt.Color.RED);
                g.fillRect(0, 0, 40, 30);
                ImageIO.write(image, "png", f);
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
            // Writes are not supported: nothing is stored and no rows change.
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

    /** The middle pixel of what the view shows once Glide has set a downloaded picture, 0 before. */
    private static int shownPixel(ImageView iv) {
        // 0 doubles as nothing shown yet; it differs from Color.RED, so a wait for red keeps
        // looping until the bitmap arrives.
        if (!(iv.getDrawable() instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void avatarPickedClippedUploadedAndShown() throws Exception {
        // Registered before the flow starts so the gallery's media queries reach Media.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        AccountFlow f = new AccountFlow();
        f.signUp("ava@example.com", "secret1");
        f.click(R.id.slib_login_lay_body);
        f.open(SAccInfoActivity.class);
        f.click(R.id.slib_aia_lay_avatar);
        // One picture, clipped to a 256 px circle.
        SGalleryActivity activity = f.open(SGalleryActivity.class);
        SMediaLibView grid = activity.findViewById(R.id.smv_photo);
        SGalleryFolderListView folders = activity.findViewById(R.id.slv_folder);

        // Waits until both rows are listed and the first item's media data has loaded.
        AccountFlow.waitFor(() -> grid.getItemListSize() == 2 && grid.getItem(0).getData(SMediaInfo.class) != null);
        // "All pictures", then the camera folder with both pictures
        assertEquals(2, folders.getItemListSize());
        // Index 1 because index 0 is the all-pictures entry; the folder path is the parent
        // directory of the rows' file paths.
        SGalleryFolderListView.ItemData camera = SGalleryFolderListView.getData(folders.getItem(1));
        assertEquals("Camera", camera.getName());
        assertEquals("/sdcard/DCIM/Camera", camera.getPath());

        folders.performItemOnClick(folders.getItem(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("one", grid.getItem(0).getData(SMediaInfo.class).name);

        // Tap the picture, confirm the preview, confirm the clip.
        grid.performItemOnClick(grid.getItem(0));
        shadowOf(Looper.getMainLooper()).idle();
        f.click(R.id.sib_confirm);
        // Two confirms: the first accepts the preview, the second the clip.
        f.click(R.id.sib_confirm);
        assertEquals(1, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra(SGalleryActivity.EXTRA_RESULT_CLIP);
        // The clip file is named from the picture title one plus _av.png and must not be empty.
        assertTrue(path, path.endsWith("one_av.png") && new File(path).length() > 0);

        // Back on the account screen the clip goes up as the avatar and shows there and in the header.
        f.back();
        // The upload is asynchronous, so the stored avatar stays empty until the server has the
        // file; its URL then lies under the server's files/ path.
        AccountFlow.waitFor(() -> !AccountRoutes.account("ava@example.com").get("avatar").toString().isEmpty());
        String url = AccountRoutes.account("ava@example.com").get("avatar").toString();
        assertTrue(url, url.startsWith(server.baseUrl() + "files/"));
        AccountFlow.waitFor(() -> shownPixel(f.top().findViewById(R.id.slib_aia_iv_avatar)) == Color.RED);
        f.click(R.id.slib_aia_sib_back);
        f.back();
        // After the account screen closes with its back key, the Me tab header loads the same red
        // avatar.
        AccountFlow.waitFor(() -> shownPixel(f.top().findViewById(R.id.slib_login_iv_avatar)) == Color.RED);
    }
}
