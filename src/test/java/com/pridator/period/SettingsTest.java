/*
 * Tests each row of the settings screen, reached the same way a user reaches it. openSettings
 * starts from the launcher intent, follows LaunchActivity to MainActivity with the guide marked
 * done, opens the Me tab and clicks "More settings". It returns a controller for SettingsActivity,
 * so tests can pause and resume it to make it refresh. Rows are clicked through helpers that idle
 * the main looper and return the next started intent. Pages that load from the test server are
 * fetched over HTTP to check their content. Seeded server data, SharedPreferences edits, package
 * meta-data and the WeChat billing answers all change what the screen shows. The @After method
 * resets the billing answers after each test.
 */
package com.pridator.period;

import static com.velsadex.slib.account.AccountFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.SBrowserActivity;
import com.velsadex.slib.activity.SPrivacySetActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.opensdk.SWechat;
import com.velsadex.slib.utils.SHttpApi;
import com.velsadex.slib.widget.SRedDotTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.WithServer;

/**
 * The settings screen, opened as the Me tab's "More settings" opens it; one test per row.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends WithServer {
    @After
    public void billingUnpaid() {
        // Puts the billing answers back to unavailable and unpaid after each test. Without this,
        // the donate test's answers would carry into later tests, whose donate row is expected
        // hidden.
        SWechat.setAnswersForTest(false, false);
    }

    /** Launcher (finishes in onCreate, so only created) -> MainActivity (guide done) -> Me tab -> "More settings". */
    static ActivityController<SettingsActivity> openSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // The guide step is set before MainActivity is created, so it opens on the main screen.
        SConfigsBase.load(app);
        SConfigsBase.setGuideStepId(3);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // LaunchActivity finishes during onCreate, so it is only created. The intent it starts is
        // captured and used to build MainActivity.
        Intent next = shadowOf(Robolectric.buildActivity(LaunchActivity.class, launch).create().get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        ViewGroup nav = main.findViewById(com.velsadex.slib.R.id.slib_avt_lay_nav);
        // Clicks the nav child at index 4 as the Me tab. This index counts hidden children too,
        // unlike the visible-only count used in ReminderTest.
        nav.getChildAt(4).performClick();
        idle();
        main.findViewById(R.id.lay_me_setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Returns the controller, not the activity, so callers can pause and resume it to make
        // rows refresh.
        return Robolectric.buildActivity(SettingsActivity.class, settings).setup();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /**
     * Idles so the click's queued work runs. Returns the next started intent, or null if the click
     * started nothing.
     */
    private static Intent click(SettingsActivity s, int id) {
        s.findViewById(id).performClick();
        idle();
        return shadowOf(s).getNextStartedActivity();
    }

    /**
     * The red dot is the end compound drawable, at index 2 of the relative set.
     */
    private static boolean redDot(SettingsActivity s, int id) {
        return ((SRedDotTextView) s.findViewById(id)).getCompoundDrawablesRelative()[2] != null;
    }

    /**
     * Expects VISIBLE when shown and GONE otherwise, so a row left INVISIBLE fails either way.
     */
    private static void assertShown(SettingsActivity s, boolean shown, int... ids) {
        for (int id : ids) assertEquals(shown ? View.VISIBLE : View.GONE, s.findViewById(id).getVisibility());
    }

    /**
     * Reads the whole response body as UTF-8. It is used to check that server pages contain the
     * expected text.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void versionShowsAndBackCloses() {
        SettingsActivity s = openSettings().get();
        assertEquals("V1.8.74", ((TextView) s.findViewById(R.id.tv_set_ver)).getText().toString());
        s.findViewById(R.id.sib_set_back).performClick();
        // The back button finishes the activity rather than starting another.
        assertTrue(s.isFinishing());
    }

    @Test
    public void shareSendsTheShareText() {
        SettingsActivity s = openSettings().get();
        Intent chooser = click(s, R.id.lay_set_share);
        // Share wraps an ACTION_SEND intent carrying the share text inside a chooser; the inner
        // intent is read from EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(s.getString(R.string.share_title), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStoreAndIsRemembered() {
        SettingsActivity s = openSettings().get();
        assertFalse(SConfigsBase.isAlreadyScored());
        Intent store = click(s, R.id.lay_set_score);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store is opened by a market URI for this package, and the scored flag is already set
        // when the click returns.
        assertEquals("market://details?id=com.pridator.period", store.getDataString());
        assertTrue(SConfigsBase.isAlreadyScored());
    }

    @Test
    public void authorsWorksListsTheServersProductsAndClearsItsRedDot() throws Exception {
        // Seeds two products, this app and one other, through the server API before the screen is
        // opened. Only onDone counts an answer, so a failed post is never counted.
        SHttpApi api = new SHttpApi(server.baseUrl() + "api/");
        int[] answers = {0};
        for (String pkg : new String[]{"com.pridator.period", "org.example.notes"}) {
            HashMap<String, String> p = new HashMap<>();
            p.put("name", pkg.equals("org.example.notes") ? "Notes" : "Period");
            p.put("pkg", pkg);
            api.post("products/put", p, new SHttpApi.Callback() {
                @Override public Class<?> getParseClass() { return null; }
                @Override public void onDone(SHttpApi.Resp resp) { answers[0]++; }
                @Override public void onError(int err, String msg) { }
            });
        }
        waitFor(() -> answers[0] == 2);

        ActivityController<SettingsActivity> c = openSettings();
        SettingsActivity s = c.get();
        // Before the works page is opened, the row shows its red dot.
        assertTrue(redDot(s, R.id.rdtv_set_authors_works));
        Intent open = click(s, R.id.lay_set_authors_works);
        assertEquals(SAuthorsWorksActivity.class.getName(), open.getComponent().getClassName());
        SAuthorsWorksActivity works = Robolectric.buildActivity(SAuthorsWorksActivity.class, open).setup().get();
        List<String> names = new ArrayList<>();
        // Polls until the list has items, clearing names each round because texts only appends.
        waitFor(() -> {
            names.clear();
            texts(works.findViewById(com.velsadex.slib.R.id.slib_awa_slv_list), com.velsadex.slib.R.id.slib_tv_item_name, names);
            return !names.isEmpty();
        });
        // The app itself is left out.
        assertEquals(List.of("Notes"), names);

        // Pausing and resuming the settings screen makes it re-read the works check timestamp, so
        // the dot disappears.
        c.pause().resume();
        assertFalse(redDot(s, R.id.rdtv_set_authors_works));
    }

    /**
     * Walks the view tree depth-first and collects the text of every TextView with the given id,
     * in tree order.
     */
    private static void texts(View v, int id, List<String> out) {
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), id, out);
        }
    }

    /** Server flags: empty or "T" allow ads on every channel, otherwise the channel's letter ("G" here). */
    @Test
    public void authorsWorksRowHiddenWhileAdControlIsForbidden() {
        ActivityController<SettingsActivity> c = openSettings();
        SettingsActivity s = c.get();
        assertShown(s, true, R.id.lay_set_authors_works, R.id.lay_set_authors_works_line);
        // Each case is flags and expected visibility. For example, "HT" contains T, so the row
        // shows; "G" is the channel letter, so it shows; "H" and "Y" hide it.
        String[][] cases = {{"H", "false"}, {"G", "true"}, {"HT", "true"}, {"Y", "false"}};
        for (String[] f : cases) {
            // Writes the flags straight into the configs preferences with commit, so they are on
            // disk before the resume reads them.
            s.getSharedPreferences("slib_configs", Context.MODE_PRIVATE).edit().putString("SERVER_FLAGS", f[0]).commit();
            c.pause().resume();
            assertShown(s, Boolean.parseBoolean(f[1]), R.id.lay_set_authors_works, R.id.lay_set_authors_works_line);
        }
    }

    @Test
    public void faqOpensTheServersFaqPageAndClearsItsRedDot() throws Exception {
        ActivityController<SettingsActivity> c = openSettings();
        SettingsActivity s = c.get();
        assertTrue(redDot(s, R.id.rdtv_set_faq));
        // The FAQ opens in the library browser. Its URL is passed as the EXTRA_URL extra and built
        // on the test server's base address.
        Intent faq = click(s, R.id.lay_set_faq);
        assertEquals(SBrowserActivity.class.getName(), faq.getComponent().getClassName());
        String url = faq.getStringExtra("EXTRA_URL");
        assertTrue(url, url.startsWith(server.baseUrl() + "api/groups/web?page=faq&"));
        assertTrue(fetch(url).contains("FAQ"));
        // Resuming after the FAQ opened clears its dot, just as opening the authors' works page
        // clears that one.
        c.pause().resume();
        assertFalse(redDot(s, R.id.rdtv_set_faq));
    }

    @Test
    public void termsOfUseOpensTermsAndPrivacyFromTheServer() throws Exception {
        SettingsActivity s = openSettings().get();
        Intent open = click(s, R.id.lay_set_terms_of_use);
        STermsOfUseActivity terms = Robolectric.buildActivity(STermsOfUseActivity.class, open).setup().get();
        // SMain (the main callback) has obtained no consent form, so its row is hidden.
        assertEquals(View.GONE, terms.findViewById(com.velsadex.slib.R.id.slib_tua_tv_consent_form).getVisibility());

        int[] rows = {com.velsadex.slib.R.id.slib_tua_tv_user_terms, com.velsadex.slib.R.id.slib_tua_tv_privacy_policy};
        String[][] pages = {{"tos", "Terms of use"}, {"privacy", "Privacy policy"}};
        // For each of the two rows, clicks it and builds the browser it starts. The test then
        // checks that the URL the WebView loaded names the right page and that the fetched HTML
        // has the page title and the package name.
        for (int i = 0; i < rows.length; i++) {
            terms.findViewById(rows[i]).performClick();
            Intent page = shadowOf(terms).getNextStartedActivity();
            SBrowserActivity browser = Robolectric.buildActivity(SBrowserActivity.class, page).setup().get();
            // The WebView shadow keeps the last URL the browser activity loaded into it.
            String url = shadowOf((WebView) browser.findViewById(com.velsadex.slib.R.id.slib_bra_wv_page)).getLastLoadedUrl();
            assertTrue(url, url.startsWith(server.baseUrl() + "api/groups/web?page=" + pages[i][0] + "&"));
            String html = fetch(url);
            assertTrue(html.contains(pages[i][1]) && html.contains("com.pridator.period"));
        }
    }

    @Test
    public void privacySettingsSavesTheRecommendedAdsSwitch() {
        SettingsActivity s = openSettings().get();
        assertShown(s, true, R.id.lay_set_privacy_settings, R.id.v_set_privacy_settings_line);
        Intent open = click(s, R.id.lay_set_privacy_settings);
        assertEquals(SPrivacySetActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<SPrivacySetActivity> c = Robolectric.buildActivity(SPrivacySetActivity.class, open).setup();
        View sw = c.get().findViewById(com.velsadex.slib.R.id.slib_psa_sis_rec_ads);
        // Recommended ads start on, and one click on the switch saves them as off.
        assertTrue(SConfigsBase.isRecommendedAdsOn());
        sw.performClick();
        assertFalse(SConfigsBase.isRecommendedAdsOn());

        // A second activity built from the same intent must show the saved off state, and its
        // click turns the setting back on.
        SPrivacySetActivity again = Robolectric.buildActivity(SPrivacySetActivity.class, open).setup().get();
        View sw2 = again.findViewById(com.velsadex.slib.R.id.slib_psa_sis_rec_ads);
        assertEquals(again.getString(com.velsadex.slib.R.string.slib_switch_off), ViewCompat.getStateDescription(sw2).toString());
        sw2.performClick();
        assertTrue(SConfigsBase.isRecommendedAdsOn());
    }

    @Test
    public void donateRowOnlyWhileBillingIsAvailableAndUnpaidIsRefused() {
        ActivityController<SettingsActivity> c = openSettings();
        SettingsActivity s = c.get();
        // With the billing answers reset to unavailable, the donate row and its divider start
        // hidden.
        assertShown(s, false, R.id.lay_set_thanks, R.id.lay_set_thanks_line);

        // The test's own call: billing there, but it pays nothing.
        SWechat.setAnswersForTest(true, false);
        // The resume re-checks billing with the new answers and shows the row.
        c.pause().resume();
        assertShown(s, true, R.id.lay_set_thanks, R.id.lay_set_thanks_line);
        s.findViewById(R.id.lay_set_thanks).performClick();
        idle();
        androidx.fragment.app.DialogFragment dlg = (androidx.fragment.app.DialogFragment) s.getSupportFragmentManager().findFragmentByTag("SDonateDlg");
        assertNotNull(dlg);
        // Picking the coffee option with a billing that pays nothing must show the note saying the
        // payment was not done.
        dlg.getDialog().findViewById(com.velsadex.slib.R.id.slib_dlg_dnt_tv_coffee).performClick();
        idle();
        TextView note = dlg.getDialog().findViewById(com.velsadex.slib.R.id.slib_dlg_dnt_tv_note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(s.getString(com.velsadex.slib.R.string.slib_pay_not_done), note.getText().toString());
    }

    @Test
    public void icpRowOnlyWithTheManifestsIcp() {
        ActivityController<SettingsActivity> c = openSettings();
        SettingsActivity s = c.get();
        // With no ICP value in the manifest meta-data, the row and its line are hidden.
        assertShown(s, false, R.id.lay_set_icp, R.id.lay_set_icp_line);

        // The installed package's meta-data, as a build with an ICP filing would carry it.
        Context app = RuntimeEnvironment.getApplication();
        // The package info Robolectric serves is changed in place under the key slightfun.APPICP.
        // Only an activity created after this reads the value, so a new one is built from the same
        // intent.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("slightfun.APPICP", "ICP 12345678");
        SettingsActivity withIcp = Robolectric.buildActivity(SettingsActivity.class, s.getIntent()).setup().get();
        assertShown(withIcp, true, R.id.lay_set_icp, R.id.lay_set_icp_line);
        assertEquals("ICP 12345678", ((TextView) withIcp.findViewById(R.id.tv_set_icp)).getText().toString());
        Intent site = click(withIcp, R.id.lay_set_icp);
        // Clicking the row opens the filing site as a view intent.
        assertEquals("https://beian.miit.gov.cn", site.getDataString());
    }
}
