/*
 * Screen with links to the terms of use and the privacy policy, opened in the in-app browser, plus
 * a consent form entry that is shown only when the main callback reports a form was obtained. Both
 * links share one API prefix and a query suffix built by urlParams. The consent entry is rechecked
 * on every resume, so it appears or disappears after the user comes back.
 */
package com.velsadex.slib.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SMainCb;
import com.velsadex.slib.info.SAppInfo;

public class STermsOfUseActivity extends SActivityBase implements SIgnoreResumeCheck {
    private static final String TAG = "STermsOfUseActivity";
    static final boolean DEBUG = false;

    private void showConsentForm() {
        // With no sMainCb the tap does nothing, and updateConsentForm keeps the entry hidden then.
        if (sMainCb != null) {
            sMainCb.showConsentForm(STermsOfUseActivity.this);
        }
    }

    private void updateConsentForm() {
        View consentForm = findViewById(R.id.slib_tua_tv_consent_form);
        View consentFormLine = findViewById(R.id.slib_tua_v_consent_form_line);
        boolean isConsentFormObtained = sMainCb != null && sMainCb.isConsentFormObtained(this);
        if (isConsentFormObtained) {
            consentForm.setVisibility(View.VISIBLE);
            consentFormLine.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the hidden entry and its line take no space.
            consentForm.setVisibility(View.GONE);
            consentFormLine.setVisibility(View.GONE);
        }
    }

    public static String urlParams(Context context) {
        // Builds a suffix that starts with "&", meant to follow an existing query such as
        // "page=tos". n is "m" or "a" from isMajorName and theme is "dk" or "lt" from sInDarkMode;
        // the other values are appended as returned.
        String isMajorName = SAppInfo.isMajorName(context) ? "m" : "a";
        String theme = sInDarkMode ? "dk" : "lt";
        return "&gid=" + SAppInfo.getGroupId(context)
                + "&pkg=" + context.getApplicationInfo().packageName
                + "&chn=" + SAppInfo.getChannel(context)
                + "&lang=" + SAppInfo.getLang()
                + "&n=" + isMajorName
                + "&theme=" + theme;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_tua_lay_password_protect;
        setContentView(R.layout.slib_activity_terms_of_use, R.id.slib_tua_main_view);
        findViewById(R.id.slib_tua_sib_back).setOnClickListener(v -> {
            setResult(RESULT_CODE_CANCEL);
            finish();
        });
        String apiUrlPrefix = SAppInfo.getApiUrlPrefix(this);
        findViewById(R.id.slib_tua_tv_user_terms).setOnClickListener(v -> {
            String title = getString(R.string.slib_user_terms);
            // Example shape: prefix + "groups/web?page=tos&gid=…&theme=lt"; the same URL is passed
            // twice to the browser.
            String url = apiUrlPrefix + "groups/web?page=tos" + urlParams(this);
            SBrowserActivity.startActivity(this, title, url, "", url);
        });
        findViewById(R.id.slib_tua_tv_privacy_policy).setOnClickListener(v -> {
            String title = getString(R.string.slib_privacy_policy);
            String url = apiUrlPrefix + "groups/web?page=privacy" + urlParams(this);
            SBrowserActivity.startActivity(this, title, url, "", url);
        });
        findViewById(R.id.slib_tua_tv_consent_form).setOnClickListener(v -> showConsentForm());
    }

    @Override
    public void onResume() {
        super.onResume();
        updateConsentForm();
    }

    private static void log(String msg) {
    }
}
