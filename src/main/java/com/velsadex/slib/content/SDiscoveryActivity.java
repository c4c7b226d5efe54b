/*
 * Screen listing server articles in pages, with a time header before each article whose time
 * differs enough from the last header's time. The list always ends with one footer item that shows
 * loading, end-of-list or retry text. onCreate adds that footer, sets up the list and starts the
 * first load(); after that, scrolling near the end calls load() again. Each page is requested with
 * a start offset equal to the number of articles already loaded, and mLoadState stops overlapping
 * requests. Tapping an article opens it in SBrowserActivity along with share text.
 */
package com.velsadex.slib.content;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SDiscoveryActivity extends SActivityBase {
    private static final String TAG = "SDiscoveryActivity";
    static final boolean DEBUG = false;

    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    /**
     * Page size sent as "total"; a page shorter than this marks the end of the list.
     */
    private static final int LOAD_LIST_SIZE = 5;

    /**
     * Ten minutes, assuming timestamps are in seconds; articles further than this from the last
     * header's time get a new header.
     */
    private static final int TIMESTAMP_INTERVAL_MIN = 10 * 60;
    private static final int LOAD_STATE_IDLE = 0;
    private static final int LOAD_STATE_LOADING = 1;
    private static final int LOAD_STATE_FAIL = 2;

    /**
     * Loading starts once the visible range comes within this many items of the list's end.
     */
    private static final int LOAD_BUFFER_SIZE = 2;

    private SListView mSlvList;
    private List<SListViewItem> mItemList;
    private int mLoadState;
    /**
     * Time of the last inserted header; it starts at 0, so the first article of the first page
     * always gets a header unless its time is within ten minutes of zero.
     */
    private int mLastTimestamp;

    public static class ApiArticleListResp extends SHttpApi.Resp {
        public static class _Body {
            int pages;
            int total;
            SArticle[] list;
        }
        _Body body;

        private ApiArticleListResp() {}
    }

    private void load() {
        // Only an active request blocks this; after a failure, a scroll can start a new load as
        // well as the retry tap.
        if (mLoadState == LOAD_STATE_LOADING) return;

        mLoadState = LOAD_STATE_LOADING;
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(this));
        params.put("pkg", getApplicationInfo().packageName);
        params.put("lang", SAppInfo.getLang());
        int count = 0;
        // Headers and the footer have no article, so only real articles count toward the offset;
        // for example, 5 articles plus 2 headers plus the footer gives start 5.
        for (SListViewItem item: mItemList) {
            SDiscoveryItem didItem = (SDiscoveryItem) item;
            if (didItem.article != null) count++;
        }
        params.put("start", "" + count);
        params.put("total", "" + LOAD_LIST_SIZE);
        httpApi.post("articles/ls", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiArticleListResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                mLoadState = LOAD_STATE_IDLE;
                log("articles/ls onDone resp ");
                if (resp != null) {
                    ApiArticleListResp r = (ApiArticleListResp) resp;
                    ApiArticleListResp._Body body = r.body;
                    log("articles/ls pages: " + body.pages);
                    log("articles/ls total: " + body.total);
                    log("articles/ls list size: " + body.list.length);
                    int maxTimestamp = 0;
                    for (SArticle article: body.list) {
                        // Recomputed for each article so that new items always go just before the
                        // footer, which stays last.
                        int scanLastIndex = mItemList.size() - 1;
                        if (scanLastIndex < 0) scanLastIndex = 0;
                        int timestamp = article.updated_at;
                        if (maxTimestamp < timestamp) maxTimestamp = timestamp;
                        int deltaT = timestamp - mLastTimestamp;
                        if (deltaT < 0) deltaT = -deltaT;
                        if (deltaT > TIMESTAMP_INTERVAL_MIN) {
                            String timestampStr = article.getTimestamp(SDiscoveryActivity.this);
                            // The header takes the footer's index and the index moves up, so the
                            // article below lands between the header and the footer; starting from
                            // only the footer, this gives header, article, footer.
                            mItemList.add(scanLastIndex++, new SDiscoveryItem(timestampStr));
                            mLastTimestamp = article.updated_at;
                        }
                        SDiscoveryItem didItem = new SDiscoveryItem(article);
                        didItem.setEventHandler(dItem -> {
                            String url = SAppInfo.getResUrl(SDiscoveryActivity.this, article.url) + article.url;
                            String shareTitle = getString(R.string.slib_discovery_share_title);
                            String shareContent = article.name + "\n" + article.wx_url + "\n" + getString(R.string.slib_discovery_welcome_to_our_wxgzh);
                            SBrowserActivity.startActivity(SDiscoveryActivity.this, "", url, shareTitle, shareContent);
                        });
                        if (DEBUG) log("Cover: " + article.cover);
                        // Inserting at the footer's index pushes the footer down, keeping it last.
                        mItemList.add(scanLastIndex, didItem);
                    }
                    // Saves the newest time on this page so SDiscovery.check asks only about later
                    // articles; setTimestamp ignores it if it is older than the saved value.
                    SDiscovery.setTimestamp(maxTimestamp);
                    // The last item is the footer added in onCreate.
                    SDiscoveryItem item = (SDiscoveryItem) mItemList.get(mItemList.size() - 1);
                    if (item != null) {
                        // The end text shows only when the server reports pages and this page came
                        // back short; a page of exactly five keeps the loading text, and the next
                        // scroll asks again.
                        boolean loadAll = ((body.pages > 0) && body.list.length < LOAD_LIST_SIZE);
                        item.setText(loadAll? getString(R.string.slib_load_at_bottom): getString(R.string.slib_loading));
                        // Clears any retry handler left from an earlier failure.
                        item.setEventHandler(null);
                    }
                    mSlvList.notifyDataChange();
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                mLoadState = LOAD_STATE_FAIL;
                SDiscoveryItem item = (SDiscoveryItem) mItemList.get(mItemList.size() - 1);
                if (item != null) {
                    item.setText(getString(R.string.slib_load_fail_retry));
                    // The retry tap shows the loading text on the footer at once and then starts
                    // the request again.
                    item.setEventHandler(sItem -> {
                        sItem.setText(getString(R.string.slib_loading));
                        mSlvList.notifyDataChanged(mItemList.size() - 1);
                        load();
                    });
                    mSlvList.notifyDataChanged(mItemList.size() - 1);
                }
            }
        });
    }

    private void update() {
    }

    private void parseIntentExtra() {
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            String title = extra.getString(EXTRA_TITLE, null);
            if (title == null) title = getString(R.string.slib_discover);
            TextView tvTitle = findViewById(R.id.slib_discovery_tv_title);
            tvTitle.setText(title);
        }
    }

    private void refresh() {
        load();
    }

    public static void startActivity(SActivityBase context, String title) {
        if (context != null) {
            Intent intent = new Intent(context, SDiscoveryActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (DEBUG) log("onCreate");
        super.onCreate(savedInstanceState);

        // Used by the base activity, whose handling of it is not shown here.
        passwordProtectLayResId = R.id.slib_discovery_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_discovery);

        mItemList = new ArrayList<>();
        // The footer is created before the list is set up, so the list is never empty and the
        // "last item" lookups in load() always find it.
        SDiscoveryItem item = new SDiscoveryItem();
        item.setText(getString(R.string.slib_loading));
        mItemList.add(item);

        mSlvList = findViewById(R.id.slib_discovery_slv_cont);
        mSlvList.setScrollHandler(new SListView.ScrollHandler() {
            @Override
            public void onStartScroll(SListView listView) {
            }

            @Override
            public void onScrolled(SListView listView, int delta, int firstPos) {
                int pos = mSlvList.getPosition();
                // For example, with 12 items, position 7 and 4 visible rows, 11 is greater than
                // 10, so the next page is requested.
                if (pos + mSlvList.getVisibleCount() > mItemList.size() - LOAD_BUFFER_SIZE) {
                    load();
                }
            }

            @Override
            public void onEndScroll(SListView listView) {
            }
        });
        mSlvList.init(mItemList, SDiscoveryItem.getLayoutResMap());

        View back = findViewById(R.id.slib_discovery_sib_back);
        back.setOnClickListener(view -> finish());

        // The title is set only when the intent has extras; a null title in them falls back to the
        // default discover string.
        parseIntentExtra();
        refresh();
    }

    @Override
    public void onPause() {
        if (DEBUG) log("onPause");
        super.onPause();
        // Sets the closing animation on every pause, not only when the activity is finishing.
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    public void onResume() {
        if (DEBUG) log("onResume");
        super.onResume();
    }

    /**
     * Same as the activity-based starter, but launches from a dialog through its context.
     */
    public static void startActivity(SDialogBase dialog, String title) {
        if (dialog != null) {
            Intent intent = new Intent(dialog.getContext(), SDiscoveryActivity.class);
            intent.putExtra(EXTRA_TITLE, title);
            dialog.startActivity(intent);
        }
    }

    private static void log(String str) {
        if (DEBUG) {
            Log.d(TAG, "[" + System.currentTimeMillis() + "]: "+ str);
        }
    }
}
