/*
 * Builds and maintains the settings screen. onCreate lays out the screen and links the FAQ and
 * authors' works rows to their red-dot badges. It also gives each row its click action, fills in
 * the version text and decides once whether to show the ICP row. onResume re-checks the privacy
 * settings, donate and authors' works rows, so a state change made elsewhere shows up whenever the
 * screen comes back into view. Each optional row has a divider line that is shown or hidden
 * together with it.
 */
package com.pridator.period;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.dialog.SDonateDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SFaq;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.SRedDotTextView;
import com.velsadex.slib.widget.STextView;

public class SettingsActivity extends SActivityBase {
    private static final String TAG = "SettingsActivity";
    private static final boolean DEBUG = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.lay_set_password_protect;
        setContentView(R.layout.activity_settings, R.id.settings_main_view);

        // Each red-dot code is tied to the view that shows its badge; both views then get their
        // label text at size 13 in the settings text colour.
        rdm.register(SRedDotManager.RED_DOT_CODE_FAQ, R.id.rdtv_set_faq);
        rdm.register(SRedDotManager.RED_DOT_CODE_AUTH_WORK, R.id.rdtv_set_authors_works);
        ((SRedDotTextView)findViewById(R.id.rdtv_set_faq)).setText(getString(R.string.slib_faq), 13, R.color.colorSettingText);
        ((SRedDotTextView)findViewById(R.id.rdtv_set_authors_works)).setText(getString(R.string.slib_authors_works), 13, R.color.colorSettingText);

        // The back button only closes this screen; it saves nothing.
        findViewById(R.id.sib_set_back).setOnClickListener(view -> finish());

        findViewById(R.id.lay_set_share).setOnClickListener(view -> share());
        findViewById(R.id.lay_set_score).setOnClickListener(view -> score());
        findViewById(R.id.lay_set_authors_works).setOnClickListener(view -> openAuthorsWorksActivity());
        findViewById(R.id.lay_set_faq).setOnClickListener(view -> SFaq.startActivity(this));
        findViewById(R.id.lay_set_terms_of_use).setOnClickListener(view -> openTermsOfUseActivity());

        ((TextView) findViewById(R.id.tv_set_ver)).setText(SAppInfo.getVer(this));

        // Run only in onCreate, unlike the rows refreshed in onResume, because the ICP text is
        // read once and not re-checked later.
        setupIcp();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad controller gets both the row id and its divider id, so it can show or hide the
        // pair for the current privacy state on every resume.
        SAdController.getInstance().privacySettingsUpdate(this, R.id.lay_set_privacy_settings, R.id.v_set_privacy_settings_line);
        setupThankCoffee();
        updateAuthorsWorks();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * An empty ICP string hides the row and its divider. Otherwise the row shows the text
     * underlined like a link, and tapping it opens the public registry site in the browser.
     */
    private void setupIcp() {
        View layout  = findViewById(R.id.lay_set_icp);
        View line    = findViewById(R.id.lay_set_icp_line);
        String icp = SAppInfo.getAppIcp(this);
        if (icp.isEmpty()) {
            layout.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            TextView tvIcp = findViewById(R.id.tv_set_icp);
            tvIcp.setText(icp);
            STextView.setUnderline(tvIcp, true);
            layout.setOnClickListener(v -> SNet.openBrowser(SettingsActivity.this, "https://beian.miit.gov.cn"));
        }
    }

    /**
     * Sharing is handled entirely by DataController; this screen only passes itself as the
     * context.
     */
    private void share() {
        DataController.share(this);
    }

    /**
     * When adCtrlForbidden returns true, the authors' works row and its divider are hidden;
     * otherwise both are shown.
     */
    private void updateAuthorsWorks() {
        View layout  = findViewById(R.id.lay_set_authors_works);
        View line    = findViewById(R.id.lay_set_authors_works_line);
        SAdController ad = SAdController.getInstance();
        if (ad.adCtrlForbidden()) {
            layout.setVisibility(View.GONE);
            line.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The click listener is set even when the row is hidden; a view marked GONE gets no taps, so
     * it only matters once the row is visible.
     */
    private void setupThankCoffee() {
        View thanksLay = findViewById(R.id.lay_set_thanks);
        View thanksLine = findViewById(R.id.lay_set_thanks_line);
        if (SDonateDlg.available()) {
            thanksLay.setVisibility(View.VISIBLE);
            thanksLine.setVisibility(View.VISIBLE);
        } else {
            thanksLay.setVisibility(View.GONE);
            thanksLine.setVisibility(View.GONE);
        }
        // Set again on every resume, so each call replaces the previous listener rather than
        // adding another.
        thanksLay.setOnClickListener(v -> thanksCoffee());
    }

    private void thanksCoffee() {
        SDonateDlg.showDialog(this, success -> {
        });
    }

    /**
     * The already-scored flag is saved as soon as the store page is opened, whether or not a
     * rating is actually left.
     */
    private void score() {
        SNet.visitMarketDetail(this);
        Configs.setAlreadyScored(true);
    }

    private void openAuthorsWorksActivity() {
        SAuthorsWorksActivity.startActivity(this);
    }

    /**
     * Opens the terms of use screen from the shared library with an explicit intent.
     */
    private void openTermsOfUseActivity() {
        Intent intent = new Intent(this, STermsOfUseActivity.class);
        startActivity(intent);
    }

    private static void log(final String message) {
    }
}
