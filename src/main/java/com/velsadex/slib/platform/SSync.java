package com.velsadex.slib.platform;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

/**
 * The sync option: when cloud sync may run. 1 over any network, 2 over Wi-Fi only, 3 over Wi-Fi
 * and mobile data.
 */
public class SSync {
    public static final int SYNC_OPTION_ANY_NETWORK = 1;
    public static final int SYNC_OPTION_WIFI = 2;
    public static final int SYNC_OPTION_WIFI_AND_DATA = 3;

    private static final int[] OPTIONS = {SYNC_OPTION_ANY_NETWORK, SYNC_OPTION_WIFI, SYNC_OPTION_WIFI_AND_DATA};

    /**
     * The option's name, or null for an unknown option.
     */
    public static String getSyncOptionName(Context context, int option) {
        switch (option) {
            case SYNC_OPTION_ANY_NETWORK:
                return context.getString(R.string.slib_sync_option_any_network);
            case SYNC_OPTION_WIFI:
                return context.getString(R.string.slib_sync_option_wifi);
            case SYNC_OPTION_WIFI_AND_DATA:
                return context.getString(R.string.slib_sync_option_wifi_and_data);
            default:
                return null;
        }
    }

    /**
     * Lets the user choose the option; a new choice is saved and onChanged runs. Choosing the
     * current option only closes the dialog.
     */
    public static void openSyncOptionDlg(SActivityBase activity, Runnable onChanged) {
        String[] names = new String[OPTIONS.length];
        int checked = -1;
        for (int i = 0; i < OPTIONS.length; i++) {
            names[i] = getSyncOptionName(activity, OPTIONS[i]);
            if (OPTIONS[i] == SConfigsBase.getSyncOption()) checked = i;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.slib_sync_option)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    if (OPTIONS[which] == SConfigsBase.getSyncOption()) return;
                    SConfigsBase.setSyncOption(OPTIONS[which]);
                    if (onChanged != null) onChanged.run();
                })
                .show();
    }
}
