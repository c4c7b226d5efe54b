/*
 * Robolectric test that starts a sync screen filled with three fixed records, then drives its list
 * and its select-all icon. It checks the count text, the options bar's visibility and which
 * drawable the icon was created from. Sync is a public static nested class so that Robolectric can
 * build it through its no-argument constructor. Its upload hook does nothing, since this test
 * never uploads.
 */
package com.velsadex.slib.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.list.SSyncListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The sync screen's record list: count, picking records one by one and all at once. */
@RunWith(RobolectricTestRunner.class)
public class SSyncActivityBaseTest {
    /** A sync screen with three local records. */
    public static class Sync extends SSyncActivityBase {
        /**
         * Ids 7, 8 and 9 with names a, b and c; the count text checked below expects exactly these
         * three.
         */
        @Override
        public List<SSyncListView.ItemData> getList() {
            return Arrays.asList(new SSyncListView.ItemData(7, "a"), new SSyncListView.ItemData(8, "b"),
                    new SSyncListView.ItemData(9, "c"));
        }

        @Override
        public void uploadParams() {
        }
    }

    @Test
    public void recordsShowAndSelectAllTogglesThemAll() {
        // setup() runs the activity through create, start and resume, so the layout is inflated
        // and the list filled before findViewById is called.
        Sync a = Robolectric.buildActivity(Sync.class).setup().get();
        SSyncListView list = a.findViewById(R.id.slib_syna_slv_list);
        ImageView all = a.findViewById(R.id.slib_syna_iv_select_all);
        View options = a.findViewById(R.id.slib_syna_lay_opt);
        assertEquals("3 records kept on this device only", ((TextView) a.findViewById(R.id.slib_syna_tv_count)).getText().toString());

        // One record of three picked: the options show, select-all does not show all picked.
        list.performItemOnClick(list.getItem(0));
        assertEquals(View.VISIBLE, options.getVisibility());
        // getCreatedFromResId tells which drawable resource the icon was loaded from. With one of
        // three records picked, the icon must still be the unselected one.
        assertEquals(R.drawable.img_sync_unselected, shadowOf(all.getDrawable()).getCreatedFromResId());

        // The first click picks every record and the second clears them all, which hides the
        // options bar again.
        all.performClick();
        assertEquals(3, list.getSelItems().size());
        assertEquals(R.drawable.img_sync_selected, shadowOf(all.getDrawable()).getCreatedFromResId());
        all.performClick();
        assertFalse(list.getItem(0).isSelected());
        assertEquals(View.GONE, options.getVisibility());
    }
}
