/*
 * Shows a dialog that lists widgets and, when its button is pressed, places the selected one on
 * the desktop for a given item. showDialog creates the dialog from a concrete class by reflection
 * and passes it the item id and image URIs. setupViews clears the widget list, refills it through
 * loadWidgetInfoList, and shows either an error view for an empty list or the picker list. The
 * list callback and the button handler share the selected index. The body height grows with the
 * entry count, up to three rows.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.ExceptionText;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.list.SWidgetPickerListView;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SWaitingWindow;

import java.util.ArrayList;
import java.util.List;

public abstract class SWidgetPickerDlgBase extends SDialogBase {
    private static final boolean DEBUG = false;

    /**
     * Logs only when DEBUG is true; with the constant false, every call does nothing.
     */
    private static void log(String s) {
        if (DEBUG) Log.i("SWidgetPickerDlgBase", "[SWidgetPickerDlgBase] " + s);
    }

    /**
     * One picker entry: the widget id passed to SWidgets.putOnDesktop, the string and drawable
     * resource ids shown in the list, and an image URI that the list view is not given.
     */
    public static final class WidgetInfo {
        int id;
        int nameRes;
        int imgRes;
        String imageUri;

        private WidgetInfo() {
        }
    }

    /**
     * Fixed body height in dp, added once on top of one ITEM_UNIT_H_DP per visible row.
     */
    private final static int BODY_FRAME_H_DP = 111;
    private final static int ITEM_UNIT_H_DP = 140;

    private SWaitingWindow mWaitingWindow;

    /**
     * Index into mWidgetInfoList of the chosen entry, or -1 for an empty list; setupList and the
     * list click callback set it, and onBtnClick reads it.
     */
    private int mSelIndex;
    private int mItemId;

    private String[] mImageUris;

    private final List<WidgetInfo> mWidgetInfoList = new ArrayList<>();

    public SWidgetPickerDlgBase() {
        super();
    }

    /**
     * Ignores the press unless the index points at an existing entry, so an empty list places
     * nothing. The activity is told to treat its next pop-out as internal before the
     * put-on-desktop call.
     */
    private void onBtnClick(SActivityBase activity) {
        if ((mSelIndex < 0) || (mSelIndex >= mWidgetInfoList.size())) return;
        WidgetInfo widgetInfo = mWidgetInfoList.get(mSelIndex);
        if ((activity == null) || (widgetInfo == null)) return;
        activity.treatNextPopOutAsInternal();
        SWidgets.putOnDesktop(activity, widgetInfo.id, mItemId);
    }

    private void setImageUris(String[] imageUris) {
        mImageUris = imageUris;
    }

    private void setItemId(int id) {
        mItemId = id;
    }

    /**
     * Clamps the selection after copying the entries: an empty list gives -1, and an out-of-range
     * index on a non-empty list becomes 0, so the first entry starts out selected. Clicking an
     * item stores its index and binds the button again.
     */
    private void setupList(final Dialog dialog, SWidgetPickerListView listView) {
        if ((dialog == null) || (listView == null)) return;

        final List<SWidgetPickerListView.ItemData> itemList = new ArrayList<>();
        for (WidgetInfo widgetInfo : mWidgetInfoList) {
            itemList.add(new SWidgetPickerListView.ItemData(widgetInfo.id, widgetInfo.nameRes, widgetInfo.imgRes));
        }

        if (mWidgetInfoList.isEmpty()) {
            mSelIndex = -1;
        } else {
            if ((mSelIndex < 0) || (mSelIndex >= mWidgetInfoList.size())) {
                mSelIndex = 0;
            }
        }

        listView.setData(itemList);
        listView.setSelected(mSelIndex);
        listView.setItemClickCallback((index, itemData) -> {
            mSelIndex = index;
            updateBtn(dialog);
        });

        updateBtn(dialog);
    }

    /**
     * Builds the dialog with cla's no-argument constructor. If that fails, or if cla is not a
     * subclass (the cast is inside the try), a fakeWidgetPickerDlg is used; it loads no widgets
     * and so shows the error view. onShowDialog then passes the item id and image URIs to
     * whichever instance was made.
     */
    public static void showDialog(final Class<?> cla, SActivityBase activity, final int itemId, final String[] imageUris) {
        showDialog(activity, new OnShowDialogListener() {
            @Override
            public String tag() {
                return "SWidgetPickerDlgBase";
            }

            @Override
            public SWidgetPickerDlgBase newInstance() {
                try {
                    Object obj = cla.getDeclaredConstructor().newInstance();
                    return (SWidgetPickerDlgBase)obj;
                } catch (Exception e) {
                    log(ExceptionText.format(e, new StringBuilder("Exception: ")));
                }
                return new fakeWidgetPickerDlg();
            }

            @Override
            public void onShowDialog(SDialogBase inst) {
                SWidgetPickerDlgBase dlg = (SWidgetPickerDlgBase)inst;
                dlg.setItemId(itemId);
                dlg.setImageUris(imageUris);
            }
        });
    }

    public static class fakeWidgetPickerDlg extends SWidgetPickerDlgBase {
        private fakeWidgetPickerDlg() {
        }
    }

    /**
     * Binds the click again on each call; the listener reads mSelIndex when pressed, not when
     * bound, and does nothing without a host.
     */
    private void updateBtn(final Dialog dialog) {
        if (dialog == null) return;

        TextView textView = dialog.findViewById(R.id.slib_dlg_wdpk_stb_btn);
        textView.setOnClickListener(view -> {
            log("Put on desktop");

            SActivityBase activity = (SActivityBase)getHost();
            if (activity == null) return;

            onBtnClick(activity);
        });
    }

    public void appendWidgetInfo(int id, int nameRes, int imgRes, String imageUri) {
        WidgetInfo widgetInfo = new WidgetInfo();
        widgetInfo.id = id;
        widgetInfo.nameRes = nameRes;
        widgetInfo.imgRes = imgRes;
        widgetInfo.imageUri = imageUri;
        mWidgetInfoList.add(widgetInfo);
    }

    public String[] getImageUris() {
        return mImageUris;
    }

    /**
     * Does nothing here; unless an override fills the list, for example through appendWidgetInfo,
     * setupViews finds it empty and shows the error view.
     */
    public void loadWidgetInfoList() {

    }

    @Override
    public int layoutResId() {
        return R.layout.slib_dialog_widget_picker;
    }

    /**
     * The waiting window exists only if setupViews found the body layout.
     */
    @Override
    public void onDismiss(SDialogBase dlg) {
        if (mWaitingWindow != null) {
            mWaitingWindow.close();
        }
    }

    @Override
    public int windowAt() {
        return 0;
    }

    @Override
    public void setupViews(final Dialog dialog) {
        // Clearing first stops a repeated setup from appending duplicates to earlier entries.
        mWidgetInfoList.clear();
        loadWidgetInfoList();

        ViewGroup bodyFrameLayout = dialog.findViewById(R.id.slib_dlg_wdpk_lay_body);
        View errorTextView = dialog.findViewById(R.id.slib_dlg_wdpk_tv_error);
        View titleTextView = dialog.findViewById(R.id.slib_dlg_wdpk_tv_title);
        SWidgetPickerListView listView = dialog.findViewById(R.id.slib_dlg_wdpk_slv_list);
        View btnFrameLayout = dialog.findViewById(R.id.slib_dlg_wdpk_lay_btns);

        if (mWidgetInfoList.size() <= 0) {
            errorTextView.setVisibility(View.VISIBLE);
            titleTextView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            btnFrameLayout.setVisibility(View.GONE);
        } else {
            errorTextView.setVisibility(View.GONE);
            titleTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            btnFrameLayout.setVisibility(View.VISIBLE);
            setupList(dialog, listView);

            View faqView = dialog.findViewById(R.id.slib_dlg_wdpk_iv_ques);
            faqView.setOnClickListener(view -> {
                if (bodyFrameLayout == null) return;
                SWidgets.showOnDesktopFaq(bodyFrameLayout);
            });
        }

        // Row count is clamped to 1 through 3: with 0 or 1 entry, 1 * 140 + 111 = 251 dp; with 2
        // entries, 391 dp; with 5 entries, still 3 rows, 3 * 140 + 111 = 531 dp, then converted to
        // pixels.
        if (bodyFrameLayout != null) {
            final int unitCount;
            int count = mWidgetInfoList.size();
            if (count <= 1) unitCount = 1;
            else
                unitCount = Math.min(count, 3);
            int windowHeight = SScreen.dp2Px(unitCount * ITEM_UNIT_H_DP + BODY_FRAME_H_DP);
            ViewGroup.LayoutParams params = bodyFrameLayout.getLayoutParams();
            params.height = windowHeight;
            bodyFrameLayout.setLayoutParams(params);

            mWaitingWindow = new SWaitingWindow(bodyFrameLayout, 1);
        }
    }
}
