/*
 * Fetches the product list from "products/ls", sending the app's group id, package, channel and
 * language, and fills the list view with one item per product. load posts the request, and both
 * onDone and onError end in show, so a failure draws an empty list rather than leaving the old
 * one. show skips null entries and this app's own package and hooks each item to open. open picks
 * either the store page or a browser page, based on the channel and whether the product has a url.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The author's other apps, as the library's server lists them. A tap opens the app's store page
 * on the Play channel and its download address elsewhere. Opening this screen records the check
 * time, which clears the red dot.
 */
public class SAuthorsWorksActivity extends SActivityBase {
    private static final String TAG = "SAuthorsWorksActivity";
    private static final boolean DEBUG = false;

    /**
     * One product: logo is a path on the server's resource host or a full address.
     */
    public static class SPdtInfo {
        String name;
        String brief;
        String logo;
        String pkg;
        /**
         * open appends this to SAppInfo.getResUrl(this, url); when it is null or empty, a tap goes
         * to the store page instead.
         */
        String url;
    }

    /**
     * Parse target handed to SHttpApi through getParseClass; body or list may be null, which show
     * treats as no products.
     */
    static class ApiProductListResp extends SHttpApi.Resp {
        Body body;

        static class Body {
            SPdtInfo[] list;
        }
    }

    private SListView mListView;

    public static void startActivity(SActivityBase activity) {
        if (activity != null) activity.startActivity(new Intent(activity, SAuthorsWorksActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_awa_lay_password_protect;
        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        setContentView(R.layout.slib_activity_authors_works, R.id.slib_awa_main_view);

        ((TextView) findViewById(R.id.slib_awa_tv_title)).setText(R.string.slib_authors_works);
        findViewById(R.id.slib_awa_sib_back).setOnClickListener(v -> finish());
        mListView = findViewById(R.id.slib_awa_slv_list);

        // Recorded before the request is sent, so the red dot clears even when loading fails.
        SConfigsBase.setAuthWorkCheckTimestamp(STimestamp.getCurEpoch());
        load();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_right);
    }

    private void load() {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", SAppInfo.getGroupId(this));
        params.put("pkg", getPackageName());
        params.put("chn", SAppInfo.getChannel(this));
        params.put("lang", SAppInfo.getLang());
        httpApi.post("products/ls", params, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiProductListResp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                ApiProductListResp r = (ApiProductListResp) resp;
                // A reply with no body becomes show(null), which leaves an empty list.
                show(r.body == null ? null : r.body.list);
            }

            @Override
            public void onError(int err, String msg) {
                log("products/ls error " + err + " " + msg);
                show(null);
            }
        });
    }

    /**
     * This app itself is left out of the list.
     */
    private void show(SPdtInfo[] products) {
        // The reply can arrive after the screen has closed, so the views are not touched then.
        if (isFinishing() || isDestroyed()) return;
        List<SListViewItem> items = new ArrayList<>();
        if (products != null) {
            for (SPdtInfo info : products) {
                // For example, a reply of three products that includes this app's own package
                // shows two items.
                if (info == null || getPackageName().equals(info.pkg)) continue;
                SAuthorsWorksItem item = new SAuthorsWorksItem(info);
                item.setEventHandler(i -> open(i.getInfo()));
                items.add(item);
            }
        }
        // Called with an empty list as well, so an error or an empty reply still initialises the
        // view.
        mListView.init(items, SAuthorsWorksItem.getLayoutResMap());
    }

    private void open(SPdtInfo info) {
        // On the "Play" channel the store page always opens, even when a url is set; on other
        // channels, such as one with url "a/b", the browser opens unless the url is missing.
        if ("Play".equals(SAppInfo.getChannel(this)) || info.url == null || info.url.isEmpty()) {
            SNet.visitMarketDetail(this, info.pkg);
        } else {
            SNet.openBrowser(this, SAppInfo.getResUrl(this, info.url) + info.url);
        }
    }

    private static void log(String msg) {
    }
}
