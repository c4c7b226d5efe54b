package com.velsadex.slib.content;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.widget.listview.SListViewItem;

/**
 * A row of the discovery list: a timestamp header, an article (cover and name), or the footer
 * that shows the loading state.
 */
class SDiscoveryItem extends SListViewItem {
    private static final String TAG = "SDiscoveryItem";
    private static final boolean DEBUG = false;

    /**
     * View type keys for getLayoutResMap; every type must have a layout there.
     */
    private static final int ITEM_TYPE_HEADER = 1;
    private static final int ITEM_TYPE_ARTICLE = 2;
    private static final int ITEM_TYPE_FOOTER = 3;

    public interface EventHandler {
        void onClick(SDiscoveryItem item);
    }

    /**
     * Null for the header and the footer.
     */
    final SArticle article;
    /**
     * Header text. Articles never read it, and for the footer it stays null unless setText is
     * called.
     */
    private String mText;
    private EventHandler mEventHandler;

    /**
     * The footer.
     */
    public SDiscoveryItem() {
        ViewType = ITEM_TYPE_FOOTER;
        article = null;
    }

    /**
     * A header showing headerText.
     */
    public SDiscoveryItem(String headerText) {
        ViewType = ITEM_TYPE_HEADER;
        article = null;
        mText = headerText;
    }

    public SDiscoveryItem(SArticle article) {
        ViewType = ITEM_TYPE_ARTICLE;
        this.article = article;
    }

    public static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_HEADER, R.layout.slib_item_discovery_header);
        map.put(ITEM_TYPE_ARTICLE, R.layout.slib_item_discovery_article);
        map.put(ITEM_TYPE_FOOTER, R.layout.slib_item_discovery_footer);
        return map;
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * A null handler makes the row ignore taps.
     */
    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    @Override
    public void setupView(View view) {
        if (view == null) return;

        // The handler is read at click time, so it may be set or replaced after the row is bound.
        view.setOnClickListener(v -> {
            if (mEventHandler != null) mEventHandler.onClick(SDiscoveryItem.this);
        });

        // Header and footer both show mText; a layout without the text view shows no text.
        if (article == null) {
            TextView tv = view.findViewById(R.id.slib_tv_item_text);
            if (tv != null) tv.setText(mText);
            return;
        }

        TextView tvName = view.findViewById(R.id.slib_tv_item_name);
        if (tvName != null) tvName.setText(article.name);

        ImageView ivCover = view.findViewById(R.id.slib_iv_item_cover);
        // A missing or empty cover skips loading.
        if (ivCover != null && article.cover != null && !article.cover.isEmpty()) {
            // The cover path is appended to the prefix getResUrl gives for it.
            String url = SAppInfo.getResUrl(view.getContext(), article.cover) + article.cover;
            // A cover that fails to start loading leaves the row without a picture.
            try {
                Glide.with(view.getContext()).load(url).into(ivCover);
            } catch (Exception e) {
                log("Glide Exception: " + e.getMessage());
            }
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
