/*
 * Runs a full-screen guide as a ViewPager2 with one fragment per page, an optional header and
 * footer, and skip and next buttons. A subclass gives the page count from onFrameworkCreate and
 * builds each page in createPage. The final onCreate sizes the page array, takes back pages the
 * fragment manager restored, and calls init, which wires the views and selects the starting page.
 * The adapter fills the array as it creates pages. When scrolling comes to rest, the page-change
 * callback updates the current index, the button text and the page. Finishing the last page or
 * skipping stores the page count as the guide step id; check and needToShow compare a caller's
 * step id against it to decide whether the guide is due.
 */
package com.velsadex.slib.activity.tab;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.account.AccountTextBuilder;
import com.velsadex.slib.activity.ActivityLogTextFormat;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SIgnoreResumeCheck;
import com.velsadex.slib.core.SFragment;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextButton;

/**
 * 引导页，每一页占满整个屏幕，有头尾
 */
public abstract class SGuideActivityBase extends SActivityBase implements SIgnoreResumeCheck {
    private static final String TAG = "SGuideActivityBase";
    private static final boolean DEBUG = false;
    private static final String EXTRA_PAGE_NUM = "EXTRA_PAGE_NUM";

    protected static final float DEF_BUTTON_AREA_HEIGHT_DP = 145;

    /**
     * Options a subclass sets in onFrameworkCreate; onCreate and init read them only after that
     * call, and a backgroundRes of 0 keeps the layout's own background.
     */
    protected int backgroundRes = 0;
    protected boolean showHeader = true;
    protected boolean showDefButton = true;
    /**
     * A value of 0 or less hides the footer; a positive value sets the footer's height in dp.
     */
    protected float footerHeightDp = 0;

    /**
     * Called when next is pressed on the last page, before the step id is stored and the activity
     * finishes; skip does not call it.
     */
    public interface EventHandler {
        void onStepOver();
    }

    private ViewPager2 mViewPager;
    /**
     * One slot per page, null until the adapter creates that page or the fragment manager restores
     * it.
     */
    private SPageFragmentBase[] mPageFragments;

    private EventHandler mEventHandler;

    private int mCurPageIndex = 0;
    /**
     * Holds a page asked for before init has finished, so that init can apply it at its end; -1
     * means none is pending.
     */
    private int mToSelectPageIndex = -1;
    private boolean mUpdateFinished = false;

    private static void log(String msg) {
    }

    /**
     * mUpdateFinished is false while the views are wired, so any selectPage call made meanwhile is
     * only stored; the stored page, which starts as mCurPageIndex, is selected once wiring is
     * done.
     */
    private void init() {
        log("init");
        mUpdateFinished = false;
        mToSelectPageIndex = mCurPageIndex;
        View v = findViewById(R.id.slib_atg_lay_header);
        if (showHeader)
            v.setVisibility(View.VISIBLE);
        else {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.slib_atg_lay_footer);
        if (footerHeightDp > 0) {
            v.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = SScreen.dp2Px(footerHeightDp);
            v.setLayoutParams(lp);
        }
        else {
            v.setVisibility(View.GONE);
        }
        mViewPager = findViewById(R.id.slib_atg_vp_cont);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The callback is registered before the adapter is set, so it sees the first pages the
        // pager lays out.
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);
        mViewPager.setAdapter(new SGuidePagerAdapter(this));

        STextButton stv = findViewById(R.id.slib_atg_stb_skip);
        STextButton sdb = findViewById(R.id.slib_atg_stb_button);
        if (showDefButton) {
            stv.setVisibility(View.VISIBLE);
            sdb.setVisibility(View.VISIBLE);
        }
        else {
            stv.setVisibility(View.GONE);
            sdb.setVisibility(View.GONE);
        }
        stv.setOnClickListener(view -> skip());
        sdb.setOnClickListener(view -> nextStep());

        mUpdateFinished = true;
        selectPage(mToSelectPageIndex);
    }

    private boolean mDoNotScroll = false;
    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            log(ActivityLogTextFormat.format("onPageScrollStateChanged: ", state));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            if (mUpdateFinished) {
                if (positionOffset == 0)
                    onScrolledAtPage(position);
            }
        }

        @Override
        public void onPageSelected(int position) {
            log(ActivityLogTextFormat.format("onPageSelected: ", position));
        }
    };

    /**
     * Positions without a slot are ignored; with 3 pages, position 2 labels the button "start now"
     * and positions 0 and 1 label it "next step", and the page that came to rest is then
     * refreshed.
     */
    private void onScrolledAtPage(int position) {
        if (mPageFragments == null || position >= mPageFragments.length)
            return;
        log(ActivityLogTextFormat.format("onScrolledAtPage ", position));
        mDoNotScroll = false;

        mCurPageIndex = position;
        TextView tv = findViewById(R.id.slib_atg_stb_button);
        tv.setText(position == mPageFragments.length - 1 ? getString(R.string.slib_start_now) : getString(R.string.slib_next_step));
        SFragment f = mPageFragments[mCurPageIndex];
        if (f != null)
            f.update();
    }

    /**
     * Each created page is stored in its slot so the activity can reach it later; the item count
     * is the array length that onCreate fixes.
     */
    public class SGuidePagerAdapter extends FragmentStateAdapter {
        public SGuidePagerAdapter(@NonNull SActivityBase activity) {
            super(activity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            log(ActivityLogTextFormat.format("createFragment position ", position));
            SPageFragmentBase f = createPage(position);
            if (position >=0 && position < mPageFragments.length)
                mPageFragments[position] = f;
            return f;
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            return mPageFragments.length;
        }
    }

    /**
     * Returns the number of pages; it runs before the content view is set, so it must not look up
     * views.
     */
    public abstract int onFrameworkCreate(Bundle savedInstanceState);
    public abstract SPageFragmentBase createPage(int position);

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    /**
     * Runs on every resume; the page passed in the intent is selected once and then dropped, so
     * a return keeps the user's page.
     */
    public void parseIntentExtra() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(EXTRA_PAGE_NUM)) {
            int page = bundle.getInt(EXTRA_PAGE_NUM, 0);
            getIntent().removeExtra(EXTRA_PAGE_NUM);
            selectPage(page);
        }
    }

    /**
     * Launches the guide class with the page to open, which parseIntentExtra applies on resume.
     */
    public static void showPage(SActivityBase activity, Class<?> aClass, int pageIndex) {
        if (activity != null) {
            Intent intent = new Intent(activity, aClass);
            intent.putExtra(EXTRA_PAGE_NUM, pageIndex);
            activity.startActivityForResult(intent, null);
        }
    }

    /**
     * Launches the guide only while the stored step id is below currStepId; once a 3-page guide is
     * finished the stored id is 3, so a check with 3 launches nothing.
     */
    public static void check(SActivityBase activity, Class<?> aClass, int currStepId) {
        if (SConfigsBase.getGuideStepId() < currStepId && activity != null) {
            Intent intent = new Intent(activity, aClass);
            activity.startActivityForResult(intent, null);
        }
    }

    public static boolean needToShow(int currStepId) {
        return SConfigsBase.getGuideStepId() < currStepId;
    }

    /**
     * Rejects pages past the last one and moves the pager to the page with its default animated
     * switch.
     */
    public void scrollToPage(int page) {
        if (mPageFragments == null || page >= mPageFragments.length)
            return;
        mDoNotScroll = false;
        mViewPager.setCurrentItem(page);
    }

    /**
     * Out-of-range pages are ignored; before init has finished the page is only stored, and init
     * selects it afterwards.
     */
    public void selectPage(int page) {
        if (mPageFragments == null || page < 0 || page >= mPageFragments.length)
            return;
        log(ActivityLogTextFormat.format("selectPage out ", page));
        if (!mUpdateFinished) {
            mToSelectPageIndex = page;
            return;
        }
        mToSelectPageIndex = -1;
        log(ActivityLogTextFormat.format("selectPage in ", page));
        mDoNotScroll = true;
        mViewPager.setCurrentItem(page);
    }

    /**
     * Moves the index forward at once and asks the pager for that page; on the last page it
     * notifies the handler, stores the page count as the step id and closes.
     */
    public void nextStep() {
        if (mCurPageIndex < mPageFragments.length - 1) {
            mCurPageIndex++;
            selectPage(mCurPageIndex);
        }
        else if (mCurPageIndex == mPageFragments.length - 1) {
            if (mEventHandler != null)
                mEventHandler.onStepOver();
            SConfigsBase.setGuideStepId(mPageFragments.length);
            finish();
        }
    }

    public void previousStep() {
        if (mCurPageIndex > 0) {
            mCurPageIndex--;
            selectPage(mCurPageIndex);
        }
    }

    /**
     * Stores the same step id as finishing the last page, so the guide is not due again for step
     * ids up to the page count.
     */
    public void skip() {
        SConfigsBase.setGuideStepId(mPageFragments.length);
        finish();
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Refreshes the current page if it has been created.
     */
    public void updateCurrentPage() {
        SFragment f = mPageFragments[mCurPageIndex];
        if (f != null)
            f.update();
    }

    /**
     * Only the current page may change the title, so a page off screen cannot overwrite it; before
     * the array exists, any caller may.
     */
    public void setTitle(SPageFragmentBase fragment, final String title) {
        log(AccountTextBuilder.concat("setTitle ", title));
        if (mPageFragments == null || fragment == mPageFragments[mCurPageIndex]) {
            log(AccountTextBuilder.concat("setTitle IN ", title));
            TextView tv = findViewById(R.id.slib_atg_tv_title);
            if (tv != null)
                tv.setText(title);
        }
    }

    public void setSubTitle(SPageFragmentBase fragment, final String subTitle) {
        if (mPageFragments == null || fragment == mPageFragments[mCurPageIndex]) {
            TextView tv = findViewById(R.id.slib_atg_tv_sub_title);
            if (tv != null)
                tv.setText(subTitle);
        }
    }

    /**
     * Final, so subclasses customize through onFrameworkCreate and createPage; the page count is
     * obtained before the layout is set, and the array is sized from it.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fullscreen = true;
        passwordProtectLayResId = R.id.slib_atg_lay_password_protect;
        adNotifyBarResId = R.id.slib_atg_anb_bar;

        log("onCreate");

        int fragmentNum = onFrameworkCreate(savedInstanceState);

        overrideOpenTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);

        setContentView(R.layout.slib_activity_tab_guide, 0);

        View v = findViewById(R.id.slib_activity_tab_guide);
        if (backgroundRes != 0)
            v.setBackgroundResource(backgroundRes);

        mPageFragments = new SPageFragmentBase[fragmentNum];
        // Pages the pager restores from saved state are not created again; the adapter tags each
        // one "f" and its position.
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f instanceof SPageFragmentBase)
                mPageFragments[Integer.parseInt(f.getTag().substring(1))] = (SPageFragmentBase) f;
        // Starts from page 0, and init's deferred selection takes this value.
        mCurPageIndex = 0;

        init();
    }

    @Override
    public void onDestroy() {
        // Unregisters the callback that init registered.
        mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed when disabled; otherwise the current page may consume it through
        // onBackPressed before the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (disableBackKey)
                return true;

            SFragment f = mPageFragments[mCurPageIndex];
            if (f != null) {
                if (f.onBackPressed())
                    return true;
            }

            return super.onKeyDown(keyCode, event);

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        parseIntentExtra();
    }

}
