/*
 * A tabbed activity base. A subclass supplies page descriptors through onFrameworkCreate and page
 * fragments through createPage, and this class hosts them in a ViewPager2. It keeps a header
 * title, up to two top buttons, a tab navigation bar and a red-dot badge in step with the current
 * page. onCreate picks one of three layouts by tabStyle and registers the red-dot listener, then
 * init wires the pager, its adapter and the page-change callback. When the pager settles on
 * another page, the callback updates mCurPageIndex and redraws the title, buttons and nav; in the
 * all-top style it also scales the current tab while dragging and schedules a pop animation. The
 * inner adapter keeps weak references to created fragments, so the current page can be found for
 * back-key, title and top-button callbacks.
 */
package com.velsadex.slib.activity.tab;

import static com.velsadex.slib.activity.ActivityLogTextFormat.format;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.velsadex.slib.R;
import com.velsadex.slib.account.ExceptionText;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.core.SFragment;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.platform.SRedDotManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class STabsActivityBase extends SActivityBase {
    private static final String TAG = "STabsActivityBase";
    private static final boolean DEBUG = false;

    /**
     * Top button sizes: an image loaded from a URL is 34 dp square with a 7 dp margin on each
     * side, while a resource icon gets a 48 dp box with no margins (see prepareTopButton).
     */
    private static final int URL_HEIGHT_IN_DP = 34;
    private static final int URL_MARGIN_IN_DP = 7;
    private static final int ICON_HEIGHT_IN_DP = 48;
    /**
     * Halved before use, so the pager keeps one page on each side of the visible one offscreen.
     */
    private static final int BUFFERED_PAGE_MAX_SIZE = 2;
    /**
     * These are protected, so subclasses can read them; TAB_PAGE_MAX also caps how many nav slots
     * the all-top and center-top loops fill.
     */
    protected static final int TAB_PAGE_MIN = 2;
    protected static final int TAB_PAGE_MAX = 6;

    /**
     * All-top nav sizing: the selected tab's icon is 36 dp with no top margin and shows its label,
     * while other tabs shrink to 24 dp with a 6 dp top margin and hide their label.
     */
    private static final int TOP_ICON_MAJOR_SIZE_IN_DP = 36;
    private static final int TOP_ICON_MINOR_SIZE_IN_DP = 24;
    private static final int TOP_ICON_MARGIN_SIZE_IN_DP = 6;
    /**
     * The pop animation scales the selected all-top tab from 1.0 to 1.2 over 200 ms, then back
     * over 100 ms; while dragging, the tab scales between 0.7 and 1.0.
     */
    private static final float NAV_POP_UP_SCALE = 1.2f;
    private static final float ALL_TOP_BASE_SCALE = 0.7f;
    private static final int NAV_ANIM_DURATION = 200;

    /**
     * Read once in onCreate; it flips the direction of the red dot's horizontal offset over a tab
     * icon.
     */
    private boolean mIsRtl;
    /**
     * Holds the running pop or shrink animation. Null means idle, and navResume uses null to tell
     * a cancelled pop from a finished one.
     */
    private AnimatorSet mAnimatorSet;
    /**
     * Created lazily by the page callback and discarded in onPause, together with its pending
     * runnable.
     */
    private SHandler mHandler;

    /**
     * NORMAL and BOTTOM_TAB share the value 0, so they name the same style. tabStyle is read in
     * onCreate right after onFrameworkCreate returns, so it must be set by then to pick the
     * matching layout.
     */
    protected static final int TAB_STYLE_NORMAL = 0;
    protected static final int TAB_STYLE_BOTTOM_TAB = 0;
    protected static final int TAB_STYLE_ALL_TOP = 1;
    protected static final int TAB_STYLE_CENTER_TOP = 2;
    protected int tabStyle = TAB_STYLE_NORMAL;
    protected boolean showTabIcons = true;
    protected boolean showHeader = true;
    protected boolean centerHeader = false;
    protected boolean boldTitle = false;
    protected boolean gradientHeader = false;
    protected int centerButtonResId = 0;
    protected int homePageIndex = 0;
    protected int tabIconWidthDp = 18;
    protected int faqRedDotPageIndex = -1;              //just for normal tab, not effect if -1
    protected int faqRedDotButtonIndex = -1;            //just for normal or center tab, not effect if -1
    /**
     * Offsets in dp from the right edge and the top of the chosen top button, used when the red
     * dot marks a button rather than a tab.
     */
    protected float faqRedDotButtonOffsetDpX = -16;
    protected float faqRedDotButtonOffsetDpY = 9;
    /**
     * Page descriptors from onFrameworkCreate. setTitle, setTopButton and setTitleDrawables change
     * these entries in place, so a later switch to that page shows the new values.
     */
    private STabPageInfo[] mTabPageInfoList;
    /**
     * The page that the header and nav reflect. It is set to homePageIndex in onCreate, then
     * advances only in onScrolledAtPage; updateTitle can also clamp it.
     */
    private int mCurPageIndex = 0;
    /**
     * -1 means no pending selection; any other value is a page requested while mUpdateFinished was
     * false, which init replays at its end.
     */
    private int mToSelectPageIndex = -1;
    private ViewPager2 mViewPager;
    /**
     * False while init rebuilds the pager. The page callbacks ignore events and selectPage defers
     * its request until this is true.
     */
    private boolean mUpdateFinished = false;
    /**
     * Set by tab clicks and selectPage so the jump does not drive the all-top drag scaling;
     * scrollToPage and the settle in onScrolledAtPage clear it.
     */
    private boolean mDoNotScroll = false;

    /**
     * Called once in onCreate, before the layout is chosen. The returned array fixes the page
     * count and each page's header, buttons and tab icons.
     */
    public abstract STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState);
    /**
     * Called by the adapter when ViewPager2 needs the fragment for a position; the adapter tracks
     * the result weakly for getCurTab.
     */
    public abstract SPageFragmentBase createPage(int position);

    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            // Scroll events that arrive while init is still running, such as those caused by
            // setAdapter, are ignored.
            if (mUpdateFinished) {
                // A nonzero offset means the pager is between pages: position is the left page and
                // the offset is the fraction moved toward position + 1.
                if (positionOffset != 0) {
                    if (!mDoNotScroll) {
                        scrollPage(position, positionOffset);
                    }
                    // The current fragment gets the offset in a later message rather than inside
                    // the pager's callback; getCurTab is resolved when that message runs.
                    new SHandler().post(() -> {
                        SPageFragmentBase fragment = getCurTab();
                        if (fragment != null){
                            fragment.onPageScroll(positionOffset);
                        }
                    });
                    return;
                }
                // A zero offset at a new position means the pager has settled on another page;
                // this is the only path that advances mCurPageIndex.
                if (position != mCurPageIndex) {
                    log(format("onScrolledAtPage at ", position));
                    onScrolledAtPage(position);
                    if (mHandler == null) {
                        mHandler = new SHandler();
                    }
                    // The pop animation runs 30 ms later; onPause removes this runnable if it is
                    // still pending.
                    mHandler.postDelayed(mAnimRunnable, 30);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            log(format("onPageSelected: ", position));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            log(format("onPageScrollStateChanged: ", state));
            if (mUpdateFinished) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    scrollPageReset();
                }
            }
        }
    };

    /**
     * Jumps to a page without the all-top drag scaling. Requests made before init completes are
     * stored and replayed, and out-of-range indexes are ignored.
     */
    public void selectPage(int pageIndex) {
        if (mTabPageInfoList == null || pageIndex < 0 || pageIndex >= mTabPageInfoList.length) return;
        log(format("selectPage out ", pageIndex));
        if (!mUpdateFinished) {
            mToSelectPageIndex = pageIndex;
            return;
        }

        mToSelectPageIndex = -1;
        log(format("selectPage in ", pageIndex));
        // mDoNotScroll stays true through the pager's scroll events until onScrolledAtPage clears
        // it on the settle.
        mDoNotScroll = true;
        mViewPager.setCurrentItem(pageIndex);
    }

    /**
     * Moves to a page and lets the all-top tab scale with the scroll. Unlike selectPage, it is not
     * deferred while init runs.
     */
    public void scrollToPage(int pageIndex) {
        if (mTabPageInfoList == null || pageIndex >= mTabPageInfoList.length) return;
        mDoNotScroll = false;
        mViewPager.setCurrentItem(pageIndex);
    }

    /**
     * Returns true when it started a move to homePageIndex, and false when mCurPageIndex already
     * equals it.
     */
    public boolean backToHome() {
        if (mCurPageIndex != homePageIndex) {
            scrollToPage(homePageIndex);
            return true;
        }
        return false;
    }

    /**
     * Posts update() to the current fragment; the fragment is looked up when the message runs, not
     * at the call.
     */
    public void updateCurrentPage() {
        new SHandler().post(() -> {
            SFragment fragment = getCurTab();
            if (fragment != null){
                fragment.update();
            }
        });
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    /**
     * Rebuilds the pager wiring from scratch. It clears the old adapter before setting a new one,
     * draws the header, buttons and nav, and finally replays the pending selection.
     */
    private void init() {
        log("init");
        mUpdateFinished = false;
        mToSelectPageIndex = mCurPageIndex;

        mViewPager.setOffscreenPageLimit(BUFFERED_PAGE_MAX_SIZE / 2);
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);
        mViewPager.setAdapter(null);
        mViewPager.setAdapter(new STabPagerAdapter(this));
        // With saving disabled, the pager does not restore its own position from saved state; the
        // page comes from mCurPageIndex through selectPage.
        mViewPager.setSaveEnabled(false);
        updateTitle();
        updateTopButton();
        setupNav();

        scrollPageReset();

        mUpdateFinished = true;
        selectPage(mToSelectPageIndex);
    }

    private int getTabCount() {
        return mTabPageInfoList == null ? 0 : mTabPageInfoList.length;
    }

    /**
     * Fills the nav layout's slots from mTabPageInfoList and installs click handlers. What a child
     * index means depends on tabStyle.
     */
    private void setupNav() {
        if (mTabPageInfoList == null || mTabPageInfoList.length == 0) return;

        LinearLayout lay = findViewById(R.id.slib_avt_lay_nav);
        LinearLayout layLine = findViewById(R.id.slib_avt_lay_line);
        if (showTabIcons) {
            lay.setVisibility(View.VISIBLE);
            if (layLine != null) {
                layLine.setVisibility(View.VISIBLE);
            }
            if (tabStyle == TAB_STYLE_NORMAL) {
                ImageView imgCenter = findViewById(R.id.slib_avt_sib_center);
                if (centerButtonResId == 0){
                    imgCenter.setVisibility(View.GONE);
                } else {
                    imgCenter.setImageResource(centerButtonResId);
                    imgCenter.setVisibility(View.VISIBLE);
                }
                // The center button reports the page that is current at click time.
                imgCenter.setOnClickListener(v -> onCenterButtonClicked(mCurPageIndex));
            }

            // In center-top, the nav holds two leading children and then a group of three per tab
            // (a view, an icon, a label); the other styles use one LinearLayout child per slot.
            // Example: 20 children give (20 - 2) / 3 = 6 slots.
            int diff = 0;
            int step = 1;
            if (tabStyle == TAB_STYLE_CENTER_TOP) {
                diff = 2;
                step = 3;
            }
            for (int i = 0; i < (lay.getChildCount() - diff) / step; i++) {
                int index = i;
                boolean visible = i < mTabPageInfoList.length;
                if (tabStyle == TAB_STYLE_CENTER_TOP) {
                    if (i >= TAB_PAGE_MAX) return;
                    visible = i < mTabPageInfoList.length;
                    log(format("== i ", i));
                    log(format("== index ", index));
                    log("== visible " + visible);
                    // Slot i's group starts at child i * 3 + 2; for example, slot 1 uses children
                    // 5, 6 and 7.
                    int iStep = i * step + diff;
                    View org = lay.getChildAt(iStep);
                    ImageView img = (ImageView) lay.getChildAt(iStep + 1);
                    TextView tv = (TextView) lay.getChildAt(iStep + 2);
                    if (visible) {
                        setupTabItems(img, tv, mTabPageInfoList[index], index);
                        org.setVisibility(View.VISIBLE);
                        img.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        int iIndex = index;
                        img.setOnClickListener(v -> onTabItemClick(iIndex));
                        tv.setOnClickListener(v -> onTabItemClick(iIndex));
                    } else {
                        org.setVisibility(View.GONE);
                        img.setVisibility(View.GONE);
                        tv.setVisibility(View.GONE);
                    }
                    continue;
                }

                LinearLayout ll = (LinearLayout) lay.getChildAt(i);
                if (tabStyle == TAB_STYLE_NORMAL) {
                    // In normal style, child 3 is the center button slot and is shown only when
                    // centerButtonResId is set; the pages are split around it.
                    if (i == 3) {
                        if (centerButtonResId == 0) {
                            ll.setVisibility(View.GONE);
                        } else {
                            ll.setVisibility(View.VISIBLE);
                        }
                        continue;
                    }
                    // Left slots 0..2 show pages 0..(n-1)/2, and right slots from 4 map to page
                    // (n+1)/2 + i - 4. With n = 5, the left slots show pages 0, 1 and 2; slot 4
                    // shows page 3 and slot 5 shows page 4; slot 6 is hidden because 6 > 5/2 + 3 =
                    // 5.
                    if (i >= 3) {
                        visible = i <= (mTabPageInfoList.length / 2) + 3;
                        index = (mTabPageInfoList.length + 1) / 2 + i - 4;
                    } else {
                        visible = i <= (mTabPageInfoList.length - 1) / 2;
                    }
                } else if (tabStyle == TAB_STYLE_ALL_TOP) {
                    // All-top stops at TAB_PAGE_MAX slots even when the layout has more children.
                    if (i >= TAB_PAGE_MAX) return;
                    visible = i < mTabPageInfoList.length;
                } else {
                    visible = i < mTabPageInfoList.length;
                }

                log(format("== i ", i));
                log(format("== index ", index));
                log("== visible " + visible);
                if (visible) {
                    ImageView img = (ImageView) ll.getChildAt(0);
                    TextView tv = (TextView) ll.getChildAt(1);
                    setupTabItems(img, tv, mTabPageInfoList[index], index);
                    ll.setVisibility(View.VISIBLE);
                    int iIndex = index;
                    ll.setOnClickListener(v -> onTabItemClick(iIndex));
                } else {
                    ll.setVisibility(View.GONE);
                }
            }
        } else {
            // With tab icons off, the nav and its separator line are hidden and no slot is filled.
            lay.setVisibility(View.GONE);
            if (layLine != null) {
                layLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Repaints each slot's highlight after the current page changes. It uses the same slot-to-page
     * mapping as setupNav, but it does not touch click handlers.
     */
    private void updateNav() {
        if (!showTabIcons || mTabPageInfoList == null || mTabPageInfoList.length == 0) return;

        log("updateNav: " + mCurPageIndex);
        LinearLayout lay = findViewById(R.id.slib_avt_lay_nav);
        int diff = 0;
        int step = 1;
        if (tabStyle == TAB_STYLE_CENTER_TOP) {
            diff = 2;
            step = 3;
        }
        for (int i = 0; i < (lay.getChildCount() - diff)/step; i++) {
            boolean visible;
            int index = i;
            if (tabStyle == TAB_STYLE_CENTER_TOP) {
                if (i >= TAB_PAGE_MAX) return;
                visible = i < mTabPageInfoList.length;

                int iStep = i * step + diff;
                View org = lay.getChildAt(iStep);
                ImageView img = (ImageView) lay.getChildAt(iStep + 1);
                TextView tv = (TextView) lay.getChildAt(iStep + 2);
                if (visible) {
                    org.setVisibility(View.VISIBLE);
                    img.setVisibility(View.VISIBLE);
                    tv.setVisibility(View.VISIBLE);
                    setupTabItems(img, tv, mTabPageInfoList[index], index);
                } else {
                    org.setVisibility(View.GONE);
                    img.setVisibility(View.GONE);
                    tv.setVisibility(View.GONE);
                }
            } else {
                LinearLayout ll = (LinearLayout) lay.getChildAt(i);
                // Putting the pivot at the bottom-left and resetting the scale to 1 undoes any
                // drag scaling from scrollPage before the highlight is applied.
                ll.setPivotX(0);
                ll.setPivotY(ll.getHeight());
                ll.setScaleX(1);
                ll.setScaleY(1);
                if (tabStyle == TAB_STYLE_NORMAL) {
                    if (i == 3) {
                        if (centerButtonResId == 0) {
                            ll.setVisibility(View.GONE);
                        } else {
                            ll.setVisibility(View.VISIBLE);
                        }
                        continue;
                    }
                    if (i >= 3) {
                        visible = i <= (mTabPageInfoList.length / 2) + 3;
                        index = (mTabPageInfoList.length + 1) / 2 + i - 4;
                    } else {
                        visible = i <= (mTabPageInfoList.length - 1) / 2;
                    }
                } else if (tabStyle == TAB_STYLE_ALL_TOP) {
                    if (i >= TAB_PAGE_MAX) return;
                    visible = i < mTabPageInfoList.length;
                } else {
                    visible = i < mTabPageInfoList.length;
                }

                // Hidden slots are left as they are; their visibility was already set by setupNav.
                if (visible) {
                    ImageView img = (ImageView) ll.getChildAt(0);
                    TextView tv = (TextView) ll.getChildAt(1);
                    setupTabItems(img, tv, mTabPageInfoList[index], index);
                }
            }
            log(format("-- i ", i));
            log(format("-- index ", index));
            log("-- visible " + visible);
        }
    }

    /**
     * A tab tap jumps without drag scaling; the index still advances later, through the page
     * callback's settle.
     */
    private void onTabItemClick(int index) {
        mDoNotScroll = true;
        mViewPager.setCurrentItem(index);
    }

    /**
     * Runs when the pager settles on a new page. It refreshes the red dots, records the index,
     * then redraws the header (normal style only), the top buttons and the nav.
     */
    private void onScrolledAtPage(int index) {
        if (mTabPageInfoList == null || index >= mTabPageInfoList.length) return;

        log("onScrolledAtPage");
        onRdmUpdate();
        mDoNotScroll = false;
        mCurPageIndex = index;
        if (tabStyle == TAB_STYLE_NORMAL) {
            updateTitle();
        }
        updateTopButton();
        updateNav();
    }

    /**
     * Only the all-top style scales here. The nav child at mCurPageIndex is used directly, since
     * all-top slot i shows page i. Dragging away from the current page shrinks it: at offset 0.25,
     * the scale is 0.7 + 0.75 * 0.3 = 0.925. When the current page is on the right, the offset
     * grows it instead: at 0.25, the scale is 0.7 + 0.25 * 0.3 = 0.775.
     */
    private void scrollPage(int position, float positionOffset) {
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            LinearLayout lay = findViewById(R.id.slib_avt_lay_nav);
            if (mCurPageIndex < 0 || mCurPageIndex >= lay.getChildCount()) return;

            LinearLayout view = (LinearLayout) lay.getChildAt(mCurPageIndex);
            float scale;
            if (position == mCurPageIndex) {
                scale = ALL_TOP_BASE_SCALE + (1 - positionOffset) * (1 - ALL_TOP_BASE_SCALE);
            } else {
                scale = ALL_TOP_BASE_SCALE + positionOffset * (1 - ALL_TOP_BASE_SCALE);
            }
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    private void scrollPageReset() {
    }

    /**
     * Scales the current all-top tab up to 1.2 over 200 ms; the end listener chains navResume to
     * shrink it back.
     */
    private void navPopUp() {
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            LinearLayout lay = findViewById(R.id.slib_avt_lay_nav);
            if (mCurPageIndex < 0 || mCurPageIndex >= lay.getChildCount()) return;
            LinearLayout child = (LinearLayout) lay.getChildAt(mCurPageIndex);

            if (mAnimatorSet != null) {
                // Cleared before the cancel, so the cancelled pop's end skips navResume.
                AnimatorSet set = mAnimatorSet;
                mAnimatorSet = null;
                set.cancel();
            }
            mAnimatorSet = new AnimatorSet();
            ArrayList<Animator> animatorList = new ArrayList<>();

            ObjectAnimator scaleX = new ObjectAnimator();
            scaleX.setTarget(child);
            scaleX.setPropertyName("scaleX");
            scaleX.setFloatValues(1.0f, NAV_POP_UP_SCALE);
            animatorList.add(scaleX);

            ObjectAnimator scaleY = new ObjectAnimator();
            scaleY.setTarget(child);
            scaleY.setPropertyName("scaleY");
            scaleY.setFloatValues(1.0f, NAV_POP_UP_SCALE);
            animatorList.add(scaleY);

            mAnimatorSet.setInterpolator(new LinearInterpolator());
            mAnimatorSet.setDuration(NAV_ANIM_DURATION);
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    navResume();
                }
            });
            mAnimatorSet.playTogether(animatorList);
            mAnimatorSet.start();
        }
    }

    private void navResume() {
        // A null set means navPopUp cancelled this pop for a newer one. In that case the
        // shrink-back step is skipped.
        if (mAnimatorSet == null) return;
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            LinearLayout lay = findViewById(R.id.slib_avt_lay_nav);
            if (mCurPageIndex < 0 || mCurPageIndex >= lay.getChildCount()) return;

            LinearLayout child = (LinearLayout) lay.getChildAt(mCurPageIndex);
            // The shrink set replaces mAnimatorSet so onPause or a new pop can cancel it; its end
            // listener clears the field to mark the nav idle.
            mAnimatorSet = new AnimatorSet();
            ArrayList<Animator> animatorList = new ArrayList<>();

            ObjectAnimator scaleX = new ObjectAnimator();
            scaleX.setTarget(child);
            scaleX.setPropertyName("scaleX");
            scaleX.setFloatValues(NAV_POP_UP_SCALE, 1.0f);
            animatorList.add(scaleX);

            ObjectAnimator scaleY = new ObjectAnimator();
            scaleY.setTarget(child);
            scaleY.setPropertyName("scaleY");
            scaleY.setFloatValues(NAV_POP_UP_SCALE, 1.0f);
            animatorList.add(scaleY);

            mAnimatorSet.setInterpolator(new LinearInterpolator());
            // 200 / 2 = 100 ms, so the shrink takes half as long as the pop.
            mAnimatorSet.setDuration(NAV_ANIM_DURATION / 2);
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mAnimatorSet = null;
                }
            });
            mAnimatorSet.playTogether(animatorList);
            mAnimatorSet.start();
        }
    }

    /**
     * Styles one nav slot as selected or not by comparing index with mCurPageIndex. The selected
     * slot gets the highlight icon and color, the others the plain icon and dimmed color, and a
     * zero icon resource hides the image.
     */
    private void setupTabItems(ImageView img, TextView tv, STabPageInfo info, int index) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) img.getLayoutParams();
        log("mCurPageIndex " + mCurPageIndex);
        log(format("mCurPageIndex i ", index));
        if (index == mCurPageIndex) {
            if (tabStyle == TAB_STYLE_ALL_TOP) {
                params.width = SScreen.dp2Px(TOP_ICON_MAJOR_SIZE_IN_DP);
                params.height = SScreen.dp2Px(TOP_ICON_MAJOR_SIZE_IN_DP);
                params.topMargin = SScreen.dp2Px(0);
                tv.setVisibility(View.VISIBLE);
            } else if (tabStyle == TAB_STYLE_CENTER_TOP) {
                tv.setVisibility(View.VISIBLE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            }
            if (info.pageHiIconResId == 0) {
                img.setVisibility(View.GONE);
            } else {
                img.setVisibility(View.VISIBLE);
                img.setImageResource(info.pageHiIconResId);
            }
            // If colorTabHighlight resolves to 0 (fully transparent), the page's title color is
            // used instead.
            int color = ContextCompat.getColor(this, R.color.colorTabHighlight);
            if (color == 0){
                color = ContextCompat.getColor(this, info.titleColorResId);
            }
            tv.setTextColor(color);
        } else {
            if (tabStyle == TAB_STYLE_ALL_TOP) {
                params.width = SScreen.dp2Px(TOP_ICON_MINOR_SIZE_IN_DP);
                params.height = SScreen.dp2Px(TOP_ICON_MINOR_SIZE_IN_DP);
                params.topMargin = SScreen.dp2Px(TOP_ICON_MARGIN_SIZE_IN_DP);
                tv.setVisibility(View.GONE);
            } else if (tabStyle == TAB_STYLE_CENTER_TOP) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                tv.setVisibility(View.VISIBLE);
            }
            if (info.pageBgIconResId == 0) {
                img.setVisibility(View.GONE);
            } else {
                img.setVisibility(View.VISIBLE);
                img.setImageResource(info.pageBgIconResId);
            }
            tv.setTextColor(ContextCompat.getColor(this, R.color.colorTabDimmed));
        }
        // Only the all-top style changes the icon size, so only there are the layout params
        // written back.
        if (tabStyle == TAB_STYLE_ALL_TOP){
            img.setLayoutParams(params);
        }
        tv.setText(getString(info.tabNameResId));
        // Alpha is reset to opaque each time, whatever earlier state the slot was in.
        img.setAlpha(1.f);
        tv.setAlpha(1.f);
    }

    /**
     * Restores the status-bar strip to the current page's header look: the gradient drawable, the
     * page's title color, or transparent (0) when the header is hidden.
     */
    public void clrStatusBarColor() {
        View lay = findViewById(R.id.slib_avt_lay_status_bar);
        if (showHeader) {
            if (gradientHeader) {
                lay.setBackgroundResource(R.drawable.xml_tab_header_bg);
            } else {
                lay.setBackgroundColor(ContextCompat.getColor(this, mTabPageInfoList[mCurPageIndex].titleColorResId));
            }
        } else {
            lay.setBackgroundColor(0);
        }
    }

    /**
     * Called on every page settle from onScrolledAtPage; rdm is inherited.
     */
    public void onRdmUpdate() {
        rdm.onResume();
    }

    /**
     * Places the shared red-dot view over a page's nav tab or over a top button. While the nav has
     * no size yet, it hides the dot and retries every 10 ms until layout has run.
     */
    private void updateRedDot(boolean redDot) {
        View iv = findViewById(R.id.slib_avt_iv_red_dot);
        if (iv == null) return;

        if (!redDot) {
            iv.setVisibility(View.INVISIBLE);
            return;
        }

        LinearLayout lay = findViewById(R.id.slib_avt_lay_nav);
        // This is the inverse of setupNav's normal-style split: a page p past the left half sits
        // at child p + 4 - (n+1)/2. With n = 5 and p = 3, 3 > 2, so the child is 3 + 4 - 3 = 4.
        if (showTabIcons && tabStyle == TAB_STYLE_NORMAL && faqRedDotPageIndex >= 0) {
            int childIndex = faqRedDotPageIndex;
            if (childIndex > (mTabPageInfoList.length - 1) / 2) {
                childIndex = childIndex + 4 - (mTabPageInfoList.length + 1) / 2;
            }
            if (childIndex >= 0 && childIndex < lay.getChildCount()) {
                LinearLayout child = (LinearLayout) lay.getChildAt(childIndex);
                if (lay.getWidth() > 0 && lay.getHeight() > 0) {
                    iv.setVisibility(View.VISIBLE);
                    float x = lay.getX() + child.getX();
                    float y = lay.getY() + child.getY();
                    View tabIcon = child.getChildAt(0);
                    // Horizontally, the dot is centered at half of (icon width ± tabIconWidthDp in
                    // px) from the icon's left edge. For a 60 px icon and 36 px, that is 48 px in
                    // LTR or 12 px in RTL. Vertically, the dot's top sits 30% of its height above
                    // the icon's top.
                    float ivX = x + tabIcon.getX() + (mIsRtl ? tabIcon.getWidth() - SScreen.dp2Px(tabIconWidthDp) : tabIcon.getWidth() + SScreen.dp2Px(tabIconWidthDp)) / 2f - iv.getWidth() * 0.5f;
                    float ivY = y + tabIcon.getY() - iv.getHeight() * 0.3f;
                    iv.setX(ivX);
                    iv.setY(ivY);
                } else {
                    iv.setVisibility(View.INVISIBLE);
                    iv.postDelayed(() -> updateRedDot(true), 10);
                }
            } else {
                iv.setVisibility(View.INVISIBLE);
            }
        } else if ((tabStyle == TAB_STYLE_NORMAL || tabStyle == TAB_STYLE_CENTER_TOP) && faqRedDotButtonIndex >= 0) {
            if (lay.getWidth() > 0 && lay.getHeight() > 0) {
                iv.setVisibility(View.VISIBLE);
                View bt = (faqRedDotButtonIndex == 0) ? findViewById(R.id.slib_avt_sib_button_left) : findViewById(R.id.slib_avt_sib_button);
                float x = lay.getX() + bt.getX() + bt.getWidth();
                float y = lay.getY() + bt.getY();
                float ivX = x + SScreen.dpToPx(faqRedDotButtonOffsetDpX);
                float ivY = y + SScreen.dpToPx(faqRedDotButtonOffsetDpY);
                iv.setX(ivX);
                iv.setY(ivY);
            } else {
                iv.setVisibility(View.INVISIBLE);
                iv.postDelayed(() -> updateRedDot(true), 10);
            }
        } else {
            iv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Order matters: onFrameworkCreate runs before tabStyle is read for the layout, and the layout
     * is set before views are looked up and init runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_avt_lay_password_protect;
        adNotifyBarResId = R.id.slib_avt_anb_bar;
        log("onCreate");
        mIsRtl = SScreen.isRTL();
        mTabPageInfoList = onFrameworkCreate(savedInstanceState);

        log("tabStyle " + tabStyle);
        int layoutId;
        if (tabStyle == TAB_STYLE_ALL_TOP) {
            layoutId = R.layout.slib_activity_tab_all_top;
        } else if (tabStyle == TAB_STYLE_CENTER_TOP) {
            layoutId = R.layout.slib_activity_tab_center_top;
        } else {
            layoutId = R.layout.slib_activity_tab;
        }
        setContentView(layoutId, 0);

        // The tab menu listens with the FAQ and auth-work codes combined into one mask; each
        // update repositions or hides the badge.
        rdm.registerMenu(SRedDotManager.RED_DOT_MENU_TAB, SRedDotManager.RED_DOT_CODE_FAQ | SRedDotManager.RED_DOT_CODE_AUTH_WORK, visible -> {
            log("SRedDotManager onUpdate " + visible);
            updateRedDot(visible);
        });

        // Starts on the home page; init reselects it once the adapter is set.
        mCurPageIndex = homePageIndex;
        mViewPager = findViewById(R.id.slib_avt_vp_cont);
        init();
    }

    /**
     * 仅对当前TabFragment处理返回按键事件。
     *
     * @param keyCode key code
     * @param event key event
     * @return key event result
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            // disableBackKey swallows back entirely. Otherwise the current page gets the first
            // chance, and the default handling runs only when the page returns false or none is
            // found.
            if (disableBackKey) return true;
            SFragment fragment = getCurTab();
            return ((fragment != null) && fragment.onBackPressed()) || super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume, using this layout's status and navigation bar views.
        SActivityBase.setupSystemBars(this, R.id.slib_avt_lay_status_bar, R.id.slib_avt_lay_navigation_bar);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes a pending pop and discards the handler, so the page callback makes a fresh one
        // after resume; any running nav animation is then cancelled.
        if (mHandler != null) {
            mHandler.removeCallbacks(mAnimRunnable);
            mHandler = null;
        }
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the page callback and lets each still-attached page release its resources
        // before the base class tears down.
        if (mViewPager != null){
            mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
            STabPagerAdapter adapter = (STabPagerAdapter)mViewPager.getAdapter();
            if (adapter != null){
                adapter.onRelease();
            }
        }
        super.onDestroy();
    }

    /**
     * Draws the header for mCurPageIndex and does nothing in layouts without a title view. An
     * explicit title string wins over titleResId, and a titleResId of 0 gives an empty title.
     */
    private void updateTitle(){
        log("updateTitle: " + mCurPageIndex);

        View lay = findViewById(R.id.slib_avt_lay_title);
        if (lay == null){
            return;
        }

        if (!showHeader) {
            lay.setVisibility(View.GONE);
            return;
        }

        lay.setVisibility(View.VISIBLE);
        if (mTabPageInfoList == null || mTabPageInfoList.length == 0) return;
        // Clamps an out-of-range current index to the last page and writes it back to
        // mCurPageIndex; index 4 with 3 pages becomes 2.
        if (mCurPageIndex >= mTabPageInfoList.length) {
            mCurPageIndex = mTabPageInfoList.length - 1;
        }
        STabPageInfo info = mTabPageInfoList[mCurPageIndex];

        STextView tvTitle = findViewById(R.id.slib_avt_stv_title);
        String title = info.title;
        if (title == null){
            title = (info.titleResId == 0) ? "" : getString(info.titleResId);
        }

        tvTitle.setBold(boldTitle);
        tvTitle.setText(title);
        tvTitle.setOnClickListener((view) -> {
            SPageFragmentBase fragment = getCurTab();
            if (fragment != null){
                fragment.onTitleBtnClick();
            }
        });
        View sib = findViewById(R.id.slib_avt_sib_button_left);
        View view = findViewById(R.id.slib_avt_v_gap_left);
        if (sib != null) {
            // INVISIBLE keeps the left button and gap taking space, while GONE removes them;
            // updateTopButton, which runs after this, can show the button again if the page has
            // one.
            if (centerHeader) {
                sib.setVisibility(View.INVISIBLE);
                view.setVisibility(View.INVISIBLE);
            } else {
                sib.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
            }
        }
        if (info.titleDrawableLeftResId == 0 && info.titleDrawableRightResId == 0){
            tvTitle.setDrawables(0, 0);
        } else {
            tvTitle.setDrawables(info.titleDrawableLeftResId, info.titleDrawableRightResId);
        }

        View statusBar = findViewById(R.id.slib_avt_lay_status_bar);
        // The status bar and title bar always share the same background: either both use the
        // gradient or both use the page's title color.
        if (gradientHeader) {
            statusBar.setBackgroundResource(R.drawable.xml_tab_header_bg);
            lay.setBackgroundResource(R.drawable.xml_tab_header_bg);
        } else {
            int color = ContextCompat.getColor(this, info.titleColorResId);
            statusBar.setBackgroundColor(color);
            lay.setBackgroundColor(color);
        }
    }

    /**
     * Shows the right and left top buttons for the current page and routes their clicks to the
     * current fragment. It needs a non-null page list with mCurPageIndex in range.
     */
    private void updateTopButton() {
        STabPageInfo info = mTabPageInfoList[mCurPageIndex];
        View sib = prepareTopButton(R.id.slib_avt_sib_button, info.pageTopBtnResId, info.pageTopBtnUrl);
        if (sib != null) {
            sib.setOnClickListener((view) -> {
                SPageFragmentBase fragment = getCurTab();
                if (fragment != null){
                    fragment.onTopBtnClick();
                }
            });
        }
        sib = prepareTopButton(R.id.slib_avt_sib_button_left, info.pageTopBtnLeftResId, info.pageTopBtnLeftUrl);
        if (sib != null) {
            sib.setOnClickListener((view) -> {
                SPageFragmentBase fragment = getCurTab();
                if (fragment != null){
                    fragment.onTopBtnLeftClick();
                }
            });
        }
    }

    /**
     * Priority order: a resource icon first (48 dp, no margins), then a URL image (34 dp with 7 dp
     * margins, rounded by a radius of half its side, 17 dp), otherwise hidden. The view is
     * returned only when it is shown.
     */
    private ImageView prepareTopButton(int resId, int imgResId, String url) {
        ImageView sib = findViewById(resId);
        if (sib == null) return null;

        if (imgResId != 0) {
            sib.setVisibility(View.VISIBLE);
            sib.setScaleType(ImageView.ScaleType.CENTER);
            sib.setImageResource(imgResId);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sib.getLayoutParams();
            params.topMargin = 0;
            params.bottomMargin = 0;
            params.rightMargin = 0;
            params.leftMargin = 0;
            params.width = SScreen.dp2Px(ICON_HEIGHT_IN_DP);
            params.height = SScreen.dp2Px(ICON_HEIGHT_IN_DP);
            sib.setLayoutParams(params);
        } else if (url != null && !url.isEmpty()){
            sib.setVisibility(View.VISIBLE);
            sib.setScaleType(ImageView.ScaleType.CENTER_CROP);

            int margin = SScreen.dp2Px(URL_MARGIN_IN_DP);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) sib.getLayoutParams();
            params.topMargin = margin;
            params.bottomMargin = margin;
            params.rightMargin = margin;
            params.leftMargin = margin;
            params.width = SScreen.dp2Px(URL_HEIGHT_IN_DP);
            params.height = SScreen.dp2Px(URL_HEIGHT_IN_DP);
            sib.setLayoutParams(params);

            // An exception thrown while Glide sets up the load is only logged; the button stays
            // visible at its URL size.
            try {
                int px = SScreen.dp2Px(URL_HEIGHT_IN_DP)/2;
                Glide.with(this)
                        .load(url)
                        .transform(new RoundedCorners(px))
                        .into(sib);
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
            }
        } else {
            // Center-top, and normal style with centerHeader, keep the empty button's space; the
            // listener is cleared either way.
            if (tabStyle == TAB_STYLE_CENTER_TOP || (tabStyle == TAB_STYLE_NORMAL && centerHeader)) {
                sib.setVisibility(View.INVISIBLE);
            } else {
                sib.setVisibility(View.GONE);
            }
            sib.setOnClickListener(null);
            sib = null;
        }
        return sib;
    }

    /**
     * A hook that receives mCurPageIndex at click time; the base class does nothing with it.
     */
    public void onCenterButtonClicked(int page){
        log(format("onCenterButtonClicked ", page));
    }

    /**
     * Stores the title on the page even when it is not current, so it shows on a later switch; a
     * null title falls back to titleResId. The call is ignored entirely when the header is off.
     */
    public void setTitle(int page, String title) {
        if (!showHeader) return;
        if (page < 0 || page >= mTabPageInfoList.length) return;
        mTabPageInfoList[page].title = title;

        STextView tvTitle = findViewById(R.id.slib_avt_stv_title);
        if (tvTitle == null) return;
        if (page == mCurPageIndex) {
            STabPageInfo info = mTabPageInfoList[page];
            String str = info.title;
            if (str == null) {
                str = (info.titleResId == 0) ? "" : getString(info.titleResId);
            }
            tvTitle.setText(str);
        }
    }

    /**
     * Stores both drawables on the page, but redraws only when the page is current; (0, 0) clears
     * them.
     */
    public void setTitleDrawables(int page, int resIdLeft, int resIdRight) {
        if (!showHeader) return;
        if (page < 0 || page >= mTabPageInfoList.length) return;

        STabPageInfo info = mTabPageInfoList[page];
        info.titleDrawableLeftResId = resIdLeft;
        info.titleDrawableRightResId = resIdRight;

        if (page != mCurPageIndex) return;
        STextView tvTitle = findViewById(R.id.slib_avt_stv_title);
        if (info.titleDrawableLeftResId == 0 && info.titleDrawableRightResId == 0){
            tvTitle.setDrawables(0, 0);
        } else {
            tvTitle.setDrawables(info.titleDrawableLeftResId, info.titleDrawableRightResId);
        }
    }

    /**
     * Stores both buttons' icons and URLs for a page. Only the current page is redrawn now; other
     * pages show the change when updateTopButton next runs on them.
     */
    public void setTopButton(int index, int resId, int resIdLeft, String url, String urlLeft) {
        if ((index < 0) || (index >= mTabPageInfoList.length)) return;

        STabPageInfo info = mTabPageInfoList[index];
        info.pageTopBtnResId = resId;
        info.pageTopBtnUrl = url;
        info.pageTopBtnLeftResId = resIdLeft;
        info.pageTopBtnLeftUrl = urlLeft;

        if (index != mCurPageIndex) return;
        updateTopButton();
    }

    /**
     * Changes only the right button's icon and leaves the URLs and the left button as they were; a
     * nonzero icon takes priority over a URL in prepareTopButton.
     */
    public void setTopButton(int index, int resId) {
        if ((index < 0) || (index >= mTabPageInfoList.length)) return;

        mTabPageInfoList[index].pageTopBtnResId = resId;

        if (index != mCurPageIndex) return;
        updateTopButton();
    }

    public void setStatusBarColor(int color){
        View statusBar = findViewById(R.id.slib_avt_lay_status_bar);
        statusBar.setBackgroundColor(color);
    }

    public void setBgColor(int color){
        View lay = findViewById(R.id.slib_avt_lay_body);
        lay.setBackgroundColor(color);
    }

    /**
     * Kept in a field so onPause can remove this same instance from mHandler.
     */
    private final Runnable mAnimRunnable = this::navPopUp;

    /**
     * Uses the pager's current item rather than mCurPageIndex, so the two can differ while the
     * pager is moving. Returns null when that fragment was never created, has been collected or is
     * no longer added.
     */
    private SPageFragmentBase getCurTab() {
        if (mViewPager == null) return null;
        int index = mViewPager.getCurrentItem();
        STabPagerAdapter adapter = (STabPagerAdapter) mViewPager.getAdapter();
        return adapter == null ? null : adapter.getPage(index);
    }

    private static void log(String msg) {
    }

    /**
     * Creates pages through createPage and remembers each one by position with a weak reference,
     * so these lookups never keep a fragment alive.
     */
    public class STabPagerAdapter extends FragmentStateAdapter {

        private final SparseArray<WeakReference<SPageFragmentBase>> mFragmentReferences = new SparseArray<>();

        public STabPagerAdapter(SActivityBase activity) {
            super(activity);
        }

        @Override
        public long getItemId(int position) {
            return position + 1000;
        }

        @Override
        public boolean containsItem(long itemId) {
            return itemId >= 1000 && itemId < getItemCount() + 1000;
        }

        @Override
        public Fragment createFragment(int position) {
            log(format("createFragment position ", position));
            SPageFragmentBase fragment = createPage(position);
            // A recreated page at the same position replaces the earlier reference.
            mFragmentReferences.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            return mTabPageInfoList.length;
        }

        /**
         * Returns null for negative or never-created positions, for collected fragments and for
         * fragments no longer added.
         */
        public SPageFragmentBase getPage(int position) {
            if (position < 0) return null;
            WeakReference<SPageFragmentBase> fragmentWeakRef = mFragmentReferences.get(position);
            if (fragmentWeakRef == null){
                return null;
            }
            SPageFragmentBase fragment = fragmentWeakRef.get();
            return (fragment == null || !fragment.isAdded()) ? null : fragment;
        }

        /**
         * Calls onRelease on each tracked fragment that is still attached; collected or detached
         * ones are skipped.
         */
        public void onRelease() {
            for (int i = 0; i < mFragmentReferences.size(); i++) {
                WeakReference<SPageFragmentBase> fragmentWeakRef = mFragmentReferences.valueAt(i);
                if (fragmentWeakRef == null) continue;
                SPageFragmentBase fragment = fragmentWeakRef.get();
                if (fragment != null && fragment.isAdded()) {
                    fragment.onRelease();
                }
            }
        }
    }

}
