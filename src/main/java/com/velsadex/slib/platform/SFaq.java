package com.velsadex.slib.platform;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;

/**
 * The FAQ page on the library's server. Opening it records the check time, which clears the FAQ
 * red dot.
 */
public class SFaq {
    public static void startActivity(SActivityBase activity) {
        if (activity == null) return;
        String url = SAppInfo.getApiUrlPrefix(activity) + "groups/web?page=faq" + STermsOfUseActivity.urlParams(activity);
        SConfigsBase.setFaqCheckTimestamp(STimestamp.getCurEpoch());
        SBrowserActivity.startActivity(activity, activity.getString(R.string.slib_faq), url, "", "");
    }
}
