/*
 * Hosts three tab pages (home, statistics, me) on the tab-activity base and owns the alarm service
 * they share. onFrameworkCreate sets the base-class flags, builds one descriptor per tab and asks
 * DataController to prepare data, refreshing the visible page when it arrives; createPage then
 * turns a tab index into its fragment. The alarm service is started on every resume and every time
 * tick and stopped on destroy. Notify items are reloaded on each start, and the guide is checked
 * only until the first resume has finished.
 */
package com.pridator.period;

import android.os.Bundle;

import com.velsadex.slib.activity.tab.SPageFragmentBase;
import com.velsadex.slib.activity.tab.STabPageInfo;
import com.velsadex.slib.activity.tab.STabsActivityBase;
import com.velsadex.slib.ad.core.SMain;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SScreen;

public class MainActivity extends STabsActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "MainActivity";

    private SAlarmService mAlarmService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base class's
        // onCreate runs.
        enableBasicReceiver = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState) {
        sMainCb = SMain.getInstance();

        autoQueryStatInterval = 60;
        isMainActivity = true;
        needNotificationPermission = false;
        containInterstitialAds = true;
        showHeader = false;
        // Index 2 is the PageMe tab in both the descriptor array and createPage, so the FAQ red
        // dot is drawn on that tab.
        faqRedDotPageIndex = 2;
        tabIconWidthDp = 30;

        SScreen.setStatusBarLightTheme(this, true);
        // Creates mAlarmService; onResume, actTimeTick and onDestroy dereference it without a null
        // check, so it must exist before any of them run.
        initServices();
        DataController.major(this);

        // Array position is the tab index and must match the switch in createPage (0 home, 1 stat,
        // 2 me). The me tab gets no top button.
        STabPageInfo[] ret = new STabPageInfo[3];
        ret[0] = new STabPageInfo();
        ret[0].name = "PageHome";
        ret[0].titleResId = R.string.app_name;
        ret[0].titleColorResId = R.color.colorPrimary;
        ret[0].pageBgIconResId = R.drawable.img_tab_home_d;
        ret[0].pageHiIconResId = R.drawable.img_tab_home_h;
        ret[0].tabNameResId = R.string.main_page;
        ret[0].pageTopBtnResId = R.drawable.icon_share;
        ret[1] = new STabPageInfo();
        ret[1].name = "PageStat";
        ret[1].titleResId = R.string.data_stat;
        ret[1].titleColorResId = R.color.colorPrimary;
        ret[1].pageBgIconResId = R.drawable.img_tab_stat_d;
        ret[1].pageHiIconResId = R.drawable.img_tab_stat_h;
        ret[1].tabNameResId = R.string.stat;
        ret[1].pageTopBtnResId = R.drawable.icon_share;
        ret[2] = new STabPageInfo();
        ret[2].name = "PageMe";
        ret[2].titleResId = R.string.me;
        ret[2].titleColorResId = R.color.colorPrimary;
        ret[2].pageBgIconResId = R.drawable.img_tab_me_d;
        ret[2].pageHiIconResId = R.drawable.img_tab_me_h;
        ret[2].tabNameResId = R.string.me;

        // The callback ignores both of its arguments and only refreshes whichever page is showing.
        DataController.major(this).prepareData(this, (depoch, data) -> updateCurrentPage());

        return ret;
    }

    @Override
    public SPageFragmentBase createPage(int pageIdx) {
        // Any index other than 1 or 2, including out-of-range ones, falls back to PageHome.
        switch (pageIdx) {
            case 1: return new PageStat();
            case 2: return new PageMe();
            case 0: default:
                return new PageHome();
        }
    }

    @Override
    public void onStart() {
        log("onStart");
        super.onStart();
        DataController.major(this).loadNotifyItems();
    }

    @Override
    public void onResume() {
        // Notification permission is asked for only once the guide no longer needs to be shown.
        needNotificationPermission = !GuideActivity.needToShow();
        log("onResume");
        mAlarmService.start(this);
        super.onResume();
        // Runs the guide check only while the base reports that no resume has finished yet.
        if (!isOnResumeFinished) {
            GuideActivity.check(this);
        }
    }

    @Override
    public void onDestroy() {
        mAlarmService.stop();
        super.onDestroy();
    }

    @Override
    public void actTimeTick(boolean interstitialAdTriggered) {
        // Called on every tick, so notifications are re-checked and the alarm service restarted
        // each time; pages are refreshed only when an interstitial ad was triggered.
        DataController.checkForNotification(this);
        mAlarmService.start(this);
        if (interstitialAdTriggered) {
            updateCurrentPage();
        }
    }

    @Override
    public void actDateChanged(int depoch) {
        updateCurrentPage();
    }

    void rdmRegister(int menuId) {
        // The two red-dot codes are combined with bitwise OR, so the menu item shows a dot for
        // either FAQ or auth-work events.
        rdm.registerMenu(SRedDotManager.RED_DOT_MENU_1, SRedDotManager.RED_DOT_CODE_FAQ | SRedDotManager.RED_DOT_CODE_AUTH_WORK, menuId);
    }

    private void initServices() {
        mAlarmService = new SAlarmService();
    }

    private static void log(String msg) {
    }
}
