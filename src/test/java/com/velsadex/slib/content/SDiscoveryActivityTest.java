/*
 * Opens SDiscoveryActivity against the local server's article list and checks the first page, the
 * next page loaded on scrolling to the end, and that a row tap opens SBrowserActivity on the
 * article's full URL. Seven articles are added once for the class, at timestamps an hour apart.
 */
package com.velsadex.slib.content;

import static com.velsadex.slib.account.AccountFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ContentRoutes;
import standin.WithServer;

@RunWith(RobolectricTestRunner.class)
public class SDiscoveryActivityTest extends WithServer {
    @BeforeClass
    public static void addArticles() {
        // 7 articles: a first page of 5, a second of 2; hours apart, so each gets a time header.
        for (int i = 1; i <= 7; i++)
            ContentRoutes.addArticle("Article " + i, "articles/" + i + ".html", "", "wx" + i, 1700000000 + i * 3600);
    }

    /**
     * Time headers are items too, so only items that carry an article are counted.
     */
    private static int articleCount(SListView slv) {
        int n = 0;
        for (SListViewItem item : slv.getItemList())
            if (((SDiscoveryItem) item).article != null) n++;
        return n;
    }

    @Test
    public void listsPagesAndOpensArticle() throws Exception {
        SDiscoveryActivity activity = Robolectric.buildActivity(SDiscoveryActivity.class,
                new Intent().putExtra("EXTRA_TITLE", "News")).setup().get();
        SListView slv = activity.findViewById(R.id.slib_discovery_slv_cont);

        waitFor(() -> articleCount(slv) == 5);
        assertEquals(5, articleCount(slv));
        // Newest first, after its time header
        assertEquals("Article 7", ((SDiscoveryItem) slv.getItemList().get(1)).article.name);

        // Scrolling to the end loads the next page.
        slv.scrollToPosition(slv.getItemList().size() - 1);
        // A one-pixel scroll past the last position is what triggers the next page.
        slv.scrollBy(0, 1);
        waitFor(() -> articleCount(slv) == 7);
        assertEquals(7, articleCount(slv));

        slv.scrollToPosition(1);
        // Runs the looper so rows are laid out after the scroll before a view holder is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View row = slv.findViewHolderForAdapterPosition(1).itemView;
        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SBrowserActivity.class.getName(), started.getComponent().getClassName());
        // The article's relative path is joined to the server's base URL.
        assertEquals(server.baseUrl() + "articles/7.html", started.getStringExtra("EXTRA_URL"));
    }
}
