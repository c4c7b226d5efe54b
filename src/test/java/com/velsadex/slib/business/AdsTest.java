/*
 * Runs the whole app under Robolectric against the local HTTP server that WithServer provides, and
 * checks the check-in, splash, interstitial, rating prompt, membership purchase and ad-privacy
 * behaviour. Most tests begin with startMain, which creates the launch screen, takes the intent it
 * starts and sets up MainActivity with that intent. From there they move the main looper forward
 * with idleFor or ShadowLooper so delayed posts run, and follow navigation by reading the next
 * started activity from the shadows. State carries between steps through the static SConfigsBase
 * settings and the SInterstitialAd singleton. settle runs after each test, idling the looper and
 * resetting the SWechat answers.
 */
package com.velsadex.slib.business;

import static com.velsadex.slib.account.AccountFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bytedance.sdk.openadsdk.StandInAdActivity;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.google.gson.Gson;
import com.pridator.period.LaunchActivity;
import com.pridator.period.MainActivity;
import com.velsadex.slib.R;
import com.velsadex.slib.account.SAccInfoActivity;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SPasswordActivity;
import com.velsadex.slib.activity.SSplashActivity;
import com.velsadex.slib.ad.business.SAdSdk;
import com.velsadex.slib.ad.business.SInterstitialAd;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.opensdk.SWechat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import standin.AccountRoutes;
import standin.AppRoutes;
import standin.WithServer;

/**
 * Ads, splash, rating prompt, payments and the check-in, through the running app on the
 * ad SDK and billing stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends WithServer {
    /**
     * Package used to find the launch intent, to read this app's check-in record on the server,
     * and in the market link the rating test expects.
     */
    private static final String PKG = "com.pridator.period";
    @After
    public void settle() {
        // Leaves no ad load of this test pending for the next one.
        ShadowLooper.idleMainLooper();
        // Resets the answers that the membership test sets to true,false, so they do not carry
        // into later tests.
        SWechat.setAnswersForTest(false, false);
    }

    /**
     * Launcher -> MainActivity, with the guide done and notifications allowed. The launch screen
     * finishes in onCreate, so (as on a phone) it is only created.
     */
    private static ActivityController<MainActivity> startMain() {
        Application app = RuntimeEnvironment.getApplication();
        // Loads the config before the guide step is written, so the setter acts on the loaded
        // settings.
        SConfigsBase.load(app);
        SConfigsBase.setGuideStepId(3);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(PKG);
        // LaunchActivity is only created, and its next started intent becomes MainActivity's
        // intent, so MainActivity gets whatever the launch screen put into it.
        Intent next = shadowOf(Robolectric.buildActivity(LaunchActivity.class, launch).create().get()).getNextStartedActivity();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Runs the posts queued during setup before the caller inspects any state.
        ShadowLooper.idleMainLooper();
        return c;
    }

    /**
     * Moves the main looper clock forward by ms and runs every task that falls due in that span,
     * so countdowns and delayed posts fire without real waiting. For example, idleFor(4000) runs a
     * post scheduled 3 seconds ahead.
     */
    private static void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void statCheckInReachesTheStandInServerAndStartsTheAdSdk() throws Exception {
        // The old record is kept so that the wait below ends only when a new map has been stored.
        // The comparison is by reference, so a fresh map with equal values still counts as new.
        Map<String, String> before = AppRoutes.lastCheckIn(PKG);
        startMain();
        waitFor(() -> AppRoutes.lastCheckIn(PKG) != before);
        Map<String, String> in = AppRoutes.lastCheckIn(PKG);
        assertNotSame(before, in);
        // These are the values the server recorded from the app's request, not values sent by the
        // test.
        assertEquals("1", in.get("gid"));
        assertEquals("Global", in.get("chn"));
        assertEquals("74", in.get("ver"));
        // The answer asks for ad consent, which starts the SDK and loads an interstitial.
        waitFor(() -> SInterstitialAd.getInstance().isAdAvailable());
        // Also checks that the consent step was recorded in the config.
        assertTrue(SConfigsBase.isAdsPermissionsAsked());
    }

    @Test
    public void splashShowsWhenMainIsResumedFromOutsideAndClosesOnToTheApp() {
        ActivityController<MainActivity> c = startMain();
        MainActivity main = c.get();
        // Right after the launch screen there is no splash.
        assertNull(shadowOf(main).getNextStartedActivity());

        // The user sets a password, leaves and comes back from outside.
        SConfigsBase.setPasswordProtection(true);
        // The password is set only after the first launch, so the first resume was not routed
        // through it.
        SConfigsBase.setPassword("1234");
        // A full pause, stop, restart and resume is what counts as coming back from outside. The
        // later pause-and-resume-only cycle in the rating test does not.
        c.pause().stop().restart().resume();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SSplashActivity.class.getName(), open.getComponent().getClassName());
        // Main is stopped, as it would be while the splash covers it.
        c.pause().stop();
        SSplashActivity splash = Robolectric.buildActivity(SSplashActivity.class, open).setup().get();
        // One second after setup, the ad container is visible and its first child reads "Ad".
        idleFor(1000);
        ViewGroup box = splash.findViewById(R.id.slib_spa_lay_ad_container);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals("Ad", ((TextView) box.getChildAt(0)).getText().toString());
        assertFalse(splash.isFinishing());

        // The ad counts down, the splash goes on to the password check and closes on to the app.
        idleFor(4000);
        // Five seconds after setup the splash starts the password check but has not yet finished
        // itself.
        Intent password = shadowOf(splash).getNextStartedActivity();
        assertEquals(SPasswordActivity.class.getName(), password.getComponent().getClassName());
        assertFalse(splash.isFinishing());
        // An OK result from the password screen is what makes the splash finish.
        shadowOf(splash).receiveResult(password, SActivityBase.RESULT_CODE_OK, null);
        assertTrue(splash.isFinishing());
        // Main receives a cancelled result for the splash intent and still stays open. Resuming it
        // starts nothing further.
        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
        c.restart().resume();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Within the open-ad interval another return from outside shows no splash, only the
        // password check.
        c.pause().stop().restart().resume();
        assertEquals(SPasswordActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void interstitialShowsAfterTheDayPanelIsPulledDownAndTheAppCarriesOn() throws Exception {
        ActivityController<MainActivity> c = startMain();
        MainActivity main = c.get();
        // Waits for a loaded ad first, otherwise the pull-down has nothing to show.
        waitFor(() -> SInterstitialAd.getInstance().isAdAvailable());
        View handle = main.findViewById(com.pridator.period.R.id.pnv_lay_handle);
        // The handle is clicked twice, each click followed by a second of looper time. The ad
        // start is checked only after both.
        handle.performClick();
        idleFor(1000);
        handle.performClick();
        idleFor(1000);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(StandInAdActivity.class.getName(), open.getComponent().getClassName());

        // Main is stopped while the ad screen covers it.
        c.pause().stop();
        ActivityController<StandInAdActivity> ad = Robolectric.buildActivity(StandInAdActivity.class, open).setup();
        ((ViewGroup) ad.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertTrue(ad.get().isFinishing());
        c.restart().resume();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The recorded show time starts the interval that suppresses the next pull-down ad below.
        assertTrue(SConfigsBase.getActAdShowTimestamp() > 0);

        // The next ad is loaded, but within the interval a pull-down shows none.
        waitFor(() -> SInterstitialAd.getInstance().isAdAvailable());
        handle.performClick();
        idleFor(1000);
        handle.performClick();
        idleFor(1000);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void leavingMainShowsTheInterstitialOnTheWayOut() throws Exception {
        MainActivity main = startMain().get();
        waitFor(() -> SInterstitialAd.getInstance().isAdAvailable());
        // As the app's own exits close it (a cancelled password, the splash's close result).
        main.finish();
        // Started while main finishes, so Robolectric files it under the application.
        Intent ad = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StandInAdActivity.class.getName(), ad.getComponent().getClassName());
    }

    @Test
    public void ratingPromptAppearsEveryFiveDaysOfUseUntilTheUserRated() {
        // Loads the config so the usage counters below are written onto loaded settings.
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        // Three days of use before today, the last one yesterday: today is the fourth.
        SConfigsBase.setUsedDays(3);
        // The last use is set to the day before today, so the start counts a new day: 3 becomes 4,
        // as asserted next.
        SConfigsBase.setLastUsedDepoch(STimestamp.getDepoch() - 1);
        ActivityController<MainActivity> c = startMain();
        MainActivity main = c.get();
        assertEquals(4, SConfigsBase.getUsedDays());
        assertNull(prompt(main));

        // Each day pairs with an expected outcome. Day 9 is not a multiple of five. Days 5 and 10
        // are. Day 20 is, but shows nothing because the user rated on day 10.
        int[] days = {5, 9, 10, 20};
        boolean[] shown = {true, false, true, false};
        for (int i = 0; i < days.length; i++) {
            SConfigsBase.setUsedDays(days[i]);
            // Back from an in-app screen (no splash on the way).
            main.treatNextPopOutAsInternal();
            // Only pause and resume, so no splash gets in the way of the prompt check.
            c.pause().resume();
            ShadowLooper.idleMainLooper();
            DialogFragment dlg = prompt(main);
            assertEquals("day " + days[i], shown[i], dlg != null);
            if (dlg == null) continue;
            // On day 5 "later" keeps the user unrated, so day 10 prompts again. On day 10 "score"
            // opens the market link and sets the rated flag, which silences day 20.
            if (days[i] == 5) {
                dlg.getDialog().findViewById(R.id.slib_dlg_asd_stb_later).performClick();
                ShadowLooper.idleMainLooper();
                assertFalse(SConfigsBase.isAlreadyScored());
            } else {
                dlg.getDialog().findViewById(R.id.slib_dlg_asd_stb_score).performClick();
                ShadowLooper.idleMainLooper();
                assertEquals("market://details?id=" + PKG, shadowOf(main).getNextStartedActivity().getDataString());
                assertTrue(SConfigsBase.isAlreadyScored());
            }
        }
    }

    private static DialogFragment prompt(MainActivity main) {
        // Looks the dialog up by its fragment tag. The result is null when the prompt is not
        // showing.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SAskScoringDlg");
    }

    /** Posts a form to the stand-in server and returns the answer's body. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> post(String path, String... kv) throws Exception {
        // kv holds key and value pairs in turn. Only the values are URL-encoded, and pairs are
        // joined with "&".
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + "api/" + path).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writing a body on a connection with doOutput set sends the request as a POST.
        con.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        // Gson parses into a plain Map, so JSON numbers come back as Double. That is why err is
        // compared with 0.0 and the id below is read through Number.
        Map<String, Object> answer = new Gson().fromJson(new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8), Map.class);
        assertEquals(0.0, answer.get("err"));
        return (Map<String, Object>) answer.get("body");
    }

    @Test
    public void membershipIsOfferedOnlyWithBillingAndAnUnpaidPurchaseIsRefused() throws Exception {
        // A user of the stand-in server, signed in, who is no member.
        String email = "ann" + System.nanoTime() + "@example.org";
        post("verifyCodes/get", "email", email);
        // The verification code is read from the server's record of the code request just made.
        post("groups/register", "email", email, "vcode", AccountRoutes.lastCode(email), "pwd", "pw", "uname", "Ann");
        Map<String, Object> login = post("groups/login", "email", email, "pwd", "pw");
        ActivityController<MainActivity> c = startMain();
        MainActivity main = c.get();
        // The session is built directly from the login answer and saved, rather than signed in
        // through the screens.
        SUserAcc user = new SUserAcc();
        user.id = ((Number) login.get("id")).longValue();
        user.token = (String) login.get("token");
        user.email = email;
        user.save();
        ViewGroup nav = main.findViewById(R.id.slib_avt_lay_nav);
        // The fifth tab, at index 4, holds the login body clicked next.
        nav.getChildAt(4).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.slib_login_lay_body).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(SAccInfoActivity.class.getName(), open.getComponent().getClassName());

        SAccInfoActivity unpaid = Robolectric.buildActivity(SAccInfoActivity.class, open).setup().get();
        // With settle's false,false answers the membership block stays hidden.
        assertEquals(View.GONE, unpaid.findViewById(R.id.slib_aia_lay_membership).getVisibility());

        // With the answers true,false the membership block shows. The walk that follows goes join
        // dialog, then buy dialog, then pay, and ends on the not-done note with the user still not
        // a member.
        SWechat.setAnswersForTest(true, false);
        SAccInfoActivity info = Robolectric.buildActivity(SAccInfoActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.slib_aia_lay_membership).getVisibility());
        info.findViewById(R.id.slib_aia_stb_amb_btn).performClick();
        ShadowLooper.idleMainLooper();
        FragmentManager fm = info.getSupportFragmentManager();
        ((DialogFragment) fm.findFragmentByTag("SJoinMemberDlg")).getDialog().findViewById(R.id.slib_dlg_jmb_tv_join).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment buy = (DialogFragment) fm.findFragmentByTag("SBuyMemberDlg");
        buy.getDialog().findViewById(R.id.slib_dlg_bmb_lay_pay).performClick();
        TextView note = buy.getDialog().findViewById(R.id.slib_dlg_bmb_tv_note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(info.getString(R.string.slib_pay_not_done), note.getText().toString());
        assertFalse(info.isFinishing());
        assertFalse(SUsrAcc.current().isVip());
    }

    @Test
    public void privacyControllerHandsTheSdkBareIdsAndLimitsPersonalAdsWhenTheyAreOff() throws Exception {
        SAdSdk sdk = new SAdSdk();
        // Reflection reads the private controller, the object the SDK itself queries for ids and
        // privacy settings.
        Field f = SAdSdk.class.getDeclaredField("mCustomController");
        f.setAccessible(true);
        TTCustomController ids = (TTCustomController) f.get(sdk);
        sdk.setRecommendedAdsOn(true);
        // The SDK's own reads give no id here: a fresh read and the cached one both hand back "".
        for (int i = 0; i < 2; i++) {
            assertEquals("", ids.getMacAddress());
            assertEquals("", ids.getDevOaid());
            assertEquals("", ids.getAndroidId());
        }
        sdk.setRecommendedAdsOn(false);
        // Turning recommended ads off turns on limited personal ads in the mediation privacy
        // config.
        assertTrue(ids.getMediationPrivacyConfig().isLimitPersonalAds());
    }
}
