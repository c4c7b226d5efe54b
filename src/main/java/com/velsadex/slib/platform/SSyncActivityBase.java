/*
 * Base screen for syncing local records: subclasses supply the record list and upload the sync
 * parameters. Each resume refreshes the header (avatar, display name, current sync option) and
 * reloads the list. The selected record ids live in mSelectedIds and are kept in step with the
 * list's own selection by the item-click callback and the select-all button. Both then call
 * updateButtons to set the select-all icon and show or hide the option bar. The config dialog's
 * callback uploads the parameters and refreshes the page.
 */
package com.velsadex.slib.platform;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.list.SSyncListView;

import java.util.ArrayList;
import java.util.List;

public abstract class SSyncActivityBase extends SActivityBase {
    private static final String TAG = "SSyncActivityBase";
    static final boolean DEBUG = false;

    /**
     * Ids of the checked records, not list positions.
     */
    private final List<Long> mSelectedIds = new ArrayList<>();
    protected SSyncTaskBase syncTask;

    public abstract List<SSyncListView.ItemData> getList();
    public abstract void uploadParams();

    private void update() {
        updateConfig(SConfigsBase.getSyncOption());
        updateList();
    }

    /**
     * The select-all icon shows unselected while fewer ids are selected than the list has items,
     * for example 3 of 5; the option bar shows only while at least one record is selected.
     */
    private void updateButtons(int listSize) {
        ((ImageView)findViewById(R.id.slib_syna_iv_select_all)).setImageResource(listSize > mSelectedIds.size()
                ? R.drawable.img_sync_unselected : R.drawable.img_sync_selected);

        View lay_option = findViewById(R.id.slib_syna_lay_opt);
        if (mSelectedIds.size() > 0) {
            lay_option.setVisibility(View.VISIBLE);
        } else {
            lay_option.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the header from the current account; views missing from the layout are skipped, and a
     * null option name leaves the old text in place.
     */
    private void updateConfig(int syncOption) {
        ImageView avatar = findViewById(R.id.slib_syncinfo_iv_avatar);
        if (avatar != null) SUsrAcc.current().showAvatarImage(avatar);
        TextView name = findViewById(R.id.slib_syncinfo_tv_name);
        if (name != null) name.setText(SUsrAcc.current().getShowName());

        TextView config = findViewById(R.id.slib_syncinfo_tv_config);
        String syncOptionName = SSync.getSyncOptionName(this, syncOption);
        if (config != null && syncOptionName != null) config.setText(syncOptionName);
    }

    private boolean updateList() {
        SListView slv = findViewById(R.id.slib_syna_slv_list);

        List<SSyncListView.ItemData> dataList = getList();
        if (dataList == null) {
            return false;
        } else {
            // Returns false for a null or empty list. New data clears the list's selection, so the
            // selected ids go with it.
            slv.setData(dataList);
            mSelectedIds.clear();
            if (dataList.isEmpty()) {
                return false;
            } else {
                TextView tv_count = findViewById(R.id.slib_syna_tv_count);
                // The count replaces "X" in the string resource, so a list of 12 records shows 12
                // there.
                tv_count.setText(getString(R.string.slib_sync_local_record_info).replace("X", "" + dataList.size()));

                // A new listener is set on each refresh, so it always works on the latest
                // dataList.
                findViewById(R.id.slib_syna_iv_select_all).setOnClickListener(v -> {
                    final int listSize = dataList.size();
                    final int selectedSize = mSelectedIds.size();

                    // Selects every record, or clears them all when all are selected already.
                    mSelectedIds.clear();
                    List<Integer> psList = new ArrayList<>();
                    // With 3 of 5 selected, all 5 positions get selected; with 5 of 5, an empty
                    // list is passed, which clears the selection.
                    if (selectedSize < listSize) {
                        for (int i = 0; i < listSize; i++) {
                            mSelectedIds.add(dataList.get(i).getId());
                            psList.add(i);
                        }
                    }
                    slv.setSelected(psList);
                    updateButtons(dataList.size());
                });

                updateButtons(dataList.size());
            }
        }
        return true;
    }

    /**
     * Within the dialog's callback, the parameters are uploaded before the page is refreshed with
     * the new option.
     */
    private void openConfigDialog() {
        SSync.openSyncOptionDlg(this, () -> {
            uploadParams();
            update();
        });
    }

    /**
     * A null host or intent does nothing.
     */
    public static void startActivityForResult(SActivityBase host, Intent intent) {
        if (host == null || intent == null) return;

        host.startActivityForResult(intent, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passwordProtectLayResId = R.id.slib_syna_lay_password_protect;

        overrideOpenTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_sync, R.id.slib_syna_main_view);

        // Back reports cancel before finishing.
        findViewById(R.id.slib_syna_sib_back).setOnClickListener(v -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });

        findViewById(R.id.slib_syncinfo_lay_body).setOnClickListener(v -> openConfigDialog());

        ((SSyncListView)findViewById(R.id.slib_syna_slv_list)).setItemClickCallback((x, item)->{
            if (item == null) return;
            SSyncListView.ItemData data = SSyncListView.getData(item);
            long id = data.getId();
            boolean isSelected = item.isSelected();
            // The add and remove mirror the item's new selection state; remove(id) boxes the long,
            // so it removes by value, not by index.
            if (isSelected) {
                mSelectedIds.add(id);
            } else {
                mSelectedIds.remove(id);
            }
            updateButtons(((SListView) findViewById(R.id.slib_syna_slv_list)).getItemListSize());
        });

        // Cancel is the result unless something sets another one later.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onPause() {
        log("onPause has syncTask: " + (syncTask != null));
        super.onPause();

        overrideCloseTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume has syncTask: " + (syncTask != null));

        // Refreshes the header and the list from getList on every resume.
        update();
    }

    /**
     * Shows a status banner for the given sync option and connectivity; when no icon is chosen,
     * the banner keeps the image it had before.
     */
    private void updatePage(int syncOption, boolean isOnline) {
        String msg = "";
        int icon = 0;
        View v_msg = findViewById(R.id.slib_syna_lay_sync_msg);
        ImageView iv_msg = findViewById(R.id.slib_syna_iv_sync_msg);
        TextView tv_msg = findViewById(R.id.slib_syna_tv_sync_msg);

        // Options 1 and 3 pause for any network and 2 pauses for Wi-Fi, but only while offline; an
        // unknown option shows the sync-off message.
        switch (syncOption) {
            default:
                msg = getString(R.string.slib_sync_msg_off);
                break;
            case SSync.SYNC_OPTION_WIFI:
                if (!isOnline) {
                    msg = getString(R.string.slib_sync_msg_pause_for_wifi);
                    icon = R.drawable.img_sync_network;
                }
                break;
            case SSync.SYNC_OPTION_ANY_NETWORK:
                if (!isOnline) {
                    msg = getString(R.string.slib_sync_msg_pause_for_net);
                    icon = R.drawable.img_sync_network;
                }
                break;
            case SSync.SYNC_OPTION_WIFI_AND_DATA:
                log("SYNC_OPTION_WIFI_AND_DATA");
                if (!isOnline) {
                    msg = getString(R.string.slib_sync_msg_pause_for_net);
                    icon = R.drawable.img_sync_network;
                }
                break;
        }
        // An empty message hides the banner, which happens whenever the device is online with a
        // known option.
        if (msg.isEmpty()) {
            v_msg.setVisibility(View.GONE);
        } else {
            v_msg.setVisibility(View.VISIBLE);
            tv_msg.setText(msg);
            if (icon != 0) iv_msg.setImageResource(icon);
        }
    }

    private static void log(String msg) {
    }
}
