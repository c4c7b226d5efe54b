/*
 * A list row for one SPdtInfo entry, showing its name, its brief and a logo loaded through Glide
 * with rounded corners. Taps on the row body and on either of two buttons all report this item to
 * the same handler. Only one of the buttons is visible, chosen by the app's channel.
 * setEventHandler may be called at any time, because each listener reads the handler when tapped,
 * and a null handler makes taps do nothing.
 */
package com.velsadex.slib.activity;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;

class SAuthorsWorksItem extends SListViewItem {
    private static final String TAG = "SAuthorsWorksItem";
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void onClick(SAuthorsWorksItem item);
    }

    private final SAuthorsWorksActivity.SPdtInfo mInfo;
    private EventHandler mEventHandler;

    static final int ITEM_TYPE_NORMAL = 1;

    public SAuthorsWorksItem(SAuthorsWorksActivity.SPdtInfo info) {
        ViewType = ITEM_TYPE_NORMAL;
        mInfo = info;
    }

    public static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_NORMAL, R.layout.slib_item_authors_works_unit);
        return map;
    }

    public SAuthorsWorksActivity.SPdtInfo getInfo() {
        return mInfo;
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    @Override
    public void setupView(View view) {
        if (view == null) {
            return;
        }

        View v = view.findViewById(R.id.slib_lay_item_body);
        if (v != null) {
            v.setOnClickListener((View v2) ->  {
                if (mEventHandler != null) {
                    mEventHandler.onClick(SAuthorsWorksItem.this);
                }
            });
        }

        v = view.findViewById(R.id.slib_stb_item_btn);
        if (v != null) {
            v.setOnClickListener((View v2) ->  {
                if (mEventHandler != null) {
                    mEventHandler.onClick(SAuthorsWorksItem.this);
                }
            });
        }

        v = view.findViewById(R.id.slib_sib_item_btn);
        if (v != null) {
            v.setOnClickListener((View v2) ->  {
                if (mEventHandler != null) {
                    mEventHandler.onClick(SAuthorsWorksItem.this);
                }
            });
        }

        View play = view.findViewById(R.id.slib_stb_item_btn);
        View alt = view.findViewById(R.id.slib_sib_item_btn);
        // Both buttons must exist for either to change. The channel string "Play" shows
        // slib_stb_item_btn; any other channel shows slib_sib_item_btn.
        if (play != null && alt != null) {
            if (SAppInfo.getChannel(view.getContext()).equals("Play")) {
                play.setVisibility(View.VISIBLE);
                alt.setVisibility(View.GONE);
            } else {
                play.setVisibility(View.GONE);
                alt.setVisibility(View.VISIBLE);
            }
        }

        // With no info, the listeners and button visibility are still set, but name, brief and
        // logo are left as the view already had them.
        if (mInfo == null) {
            return;
        }

        TextView nameV = view.findViewById(R.id.slib_tv_item_name);
        if (nameV != null) {
            nameV.setText(mInfo.name);
        }

        TextView brief = view.findViewById(R.id.slib_tv_item_brief);
        if (brief != null) {
            brief.setText( mInfo.brief);
        }

        ImageView logo = view.findViewById(R.id.slib_iv_item_logo);
        // The full URL is the getResUrl result for the logo followed by the logo name itself.
        String url = SAppInfo.getResUrl(view.getContext(), mInfo.logo) + mInfo.logo;
        RequestOptions options = new RequestOptions();
        ArrayList<BitmapTransformation> list = new ArrayList<>();
        // One 10dp corner radius, applied through a MultiTransformation that holds only this
        // transform.
        list.add(new RoundedCorners(SScreen.dp2Px(10f)));
        options = options.transform(new MultiTransformation<>(list));
        // Exceptions thrown while starting the load are caught and passed to log, which drops them
        // while DEBUG is false, so binding the row does not fail here.
        try {
            Glide.with(view.getContext())
                    .load(url)
                    .apply(options)
                    .into(logo);
        } catch (Exception e) {
            log("Glide Exception: " + e.getMessage());
        }
    }

    /**
     * Writes to Logcat only when DEBUG is true; while it is false every call does nothing.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
