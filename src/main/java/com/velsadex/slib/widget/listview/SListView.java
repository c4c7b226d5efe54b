/*
 * A RecyclerView that owns its adapter and layout manager: callers pass a list of SListViewItem
 * and a map from view type to layout resource through init or setItemList, and the view picks a
 * grid or linear manager from gridNum, orientation and whether the list is empty. Construction
 * reads XML attributes, builds the adapter, then waits for a nonzero width or height, caught by a
 * layout-change listener, before applying the stored size and the first full update. The notify
 * methods attach the adapter on their first call and forward change notifications after that.
 * Touch handling reports blank taps, can bypass scrolling, and keeps an enclosing horizontal
 * ViewPager2 from stealing drags.
 */
package com.velsadex.slib.widget.listview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.platform.SFont;
import com.velsadex.slib.platform.SResizableFontManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SLinearLayoutManager;

import java.util.List;

public class SListView extends RecyclerView {
    private static final String TAG = "SListView";
    private static final boolean DEBUG = false;
    /**
     * Bounds for the gridNum attribute, clamped in initStyleable, so a value of 0 becomes 1 and a
     * value of 9 becomes 6.
     */
    private static final int GRID_NUM_MIN = 1;
    private static final int GRID_NUM_MAX = 6;

    private SListViewAdapter mAdapter;
    private List<SListViewItem> mItemList;
    private SparseIntArray mLayoutResMap;
    private ScrollHandler mScrollHandler;

    /**
     * Applied to the height when vertical or the width when horizontal, and only once it is
     * positive and layout is no longer pending.
     */
    private int mSizeDp;
    /**
     * Stays true until the view has a nonzero width or height; while it is set, setSizeDp only
     * stores the size.
     */
    private boolean mLayoutPending = true;
    /**
     * Encodes the installed manager as 1 for grid plus 10 for vertical, so a vertical grid is 11
     * and a horizontal linear list is 0; -1 makes the first call always install one.
     */
    private int mLayoutManagerId = -1;
    private boolean mVertical = true;
    private int mGridNum = 0;
    /**
     * Records whether super.setAdapter has run; each notify method attaches the adapter when this
     * is false instead of notifying.
     */
    private boolean mAdapterAlreadySet = false;
    private boolean mScrollEnabled = true;
    /**
     * 0 means no looping, a negative value means an endless list, and a value above 1 repeats the
     * list that many times (see the adapter's getItemCount).
     */
    private int mLoopedCnt;
    private int mEnterAnim;
    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;
    private View.OnTouchListener mOnTouchListener;
    private OnClickListener mOnBlankClickListener;

    /**
     * Returns null at once in vertical orientation; otherwise walks up the parent chain and stops
     * at the first ViewPager2, at a null parent or at a parent that is not a View. It runs on
     * every touch event that dispatchTouchEvent handles.
     */
    private ViewPager2 getParentViewPager() {
        if (mVertical)
            return null;

        log("getParentViewPager IN");

        View child = this;
        while (true) {
            log("================> PARENT check");
            if (child.getParent() == null)
                break;
            else if (child.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return (ViewPager2) child.getParent();
            }
            else if (child.getParent() != null && child.getParent() instanceof View)
                child = (View) child.getParent();
            else
                break;
        }
        log("getParentViewPager FAIL1");
        return null;
    }

    /**
     * Installs a layout manager from mGridNum alone (null list), creates the adapter, then tries
     * the first layout; the listener retries on each later layout change until a nonzero size
     * clears mLayoutPending.
     */
    private void init() {
        mLayoutPending = true;
        setupLayoutManager(null);

        mAdapterAlreadySet = false;
        initRecycleView();

        tryInitLayout();

        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            log("onLayoutChange " + getWidth() + "," + getHeight());
            if (mLayoutPending && (getWidth() > 0 || getHeight() > 0)) {
                log("onLayoutChange in");
                tryInitLayout();
            }
        });
    }

    private void initRecycleView() {
        log("initRecycleView");
        // The adapter receives the empty-item values read by initStyleable, so initStyleable must
        // run before this.
        mAdapter = new SListViewAdapter(this, mEmptyResId, mEmptyPhrase, mEmptyPhraseColor, mEmptyPhraseSize);
        // After each bind of a real item, the view's fonts are updated to the current SFont level.
        mAdapter.setUpdater((view) -> {
            int level = SFont.getLevel();
            SResizableFontManager.getInstance().update(view, level);
        });

        // Removes any scroll or child-attach listeners registered earlier, so only the listener
        // added below remains.
        super.clearOnChildAttachStateChangeListeners();
        super.clearOnScrollListeners();

        super.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                log("onScrollStateChanged " + newState);
                super.onScrollStateChanged(recyclerView, newState);
                if (mScrollHandler != null) {
                    // Idle maps to onEndScroll and every other state, dragging or settling, maps
                    // to onStartScroll, so one fling can call onStartScroll more than once.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE)
                        mScrollHandler.onEndScroll((SListView) recyclerView);
                    else
                        mScrollHandler.onStartScroll((SListView) recyclerView);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                log("onScrolled " + dx + "," + dy);
                super.onScrolled(recyclerView, dx, dy);
                if (mScrollHandler != null)
                    mScrollHandler.onScrolled((SListView) recyclerView, dx, dy);
            }
        });

        // Carries a touch listener that is already set over to the newly created adapter.
        if (mOnTouchListener != null) {
            mAdapter.setOnTouchListener(mOnTouchListener);
        }
    }

    private void initStyleable(Context context, AttributeSet attrs, int defStyleAttr) {
        // The empty phrase falls back to a string resource, the colour to opaque 0xff666666, and
        // the size to 14dp converted to pixels.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SListView, defStyleAttr, 0);
        mGridNum = ta.getInt(R.styleable.SListView_gridNum, 1);
        if (mGridNum <= GRID_NUM_MIN)
            mGridNum = GRID_NUM_MIN;
        if (mGridNum >= GRID_NUM_MAX)
            mGridNum = GRID_NUM_MAX;
        mEmptyResId = ta.getResourceId(R.styleable.SListView_srcEmpty, 0);
        mEmptyPhrase = ta.getString(R.styleable.SListView_textEmpty);
        if (mEmptyPhrase == null)
            mEmptyPhrase = getContext().getString(R.string.slib_list_empty_phrase);
        mEmptyPhraseColor = ta.getColor(R.styleable.SListView_textEmptyColor, 0xff666666);
        mEmptyPhraseSize = ta.getDimension(R.styleable.SListView_textEmptySize, SScreen.dp2Px(14));
        ta.recycle();
    }

    /**
     * A list that is empty but not null forces gridNum to 0, so the single empty item uses a
     * linear manager; a null list uses mGridNum. A new manager is built on every call but
     * installed only when its id changes, for example going from an empty list (10) to a vertical
     * grid of 3 (11).
     */
    private void setupLayoutManager(List<SListViewItem> itemList) {
        int layoutManagerId = 0;
        int gridNum = mGridNum;
        if (itemList != null && itemList.isEmpty())
            gridNum = 0;

        LinearLayoutManager layoutManager;
        if (gridNum > 1) {
            layoutManager = new GridLayoutManager(getContext(), gridNum);
            layoutManagerId = 1;
        } else
            layoutManager = new SLinearLayoutManager(getContext());

        if (mVertical) {
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            layoutManagerId += 10;
        } else
            layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        if (mLayoutManagerId != layoutManagerId) {
            mLayoutManagerId = layoutManagerId;
            super.setLayoutManager(layoutManager);
        }
    }

    /**
     * Runs only once the view has a width or height; it clears the pending flag, applies the
     * stored size and then runs the first update.
     */
    private void tryInitLayout() {
        log("tryInitLayout");
        if (getWidth() > 0 || getHeight() > 0) {
            log("tryInitLayout in");
            mLayoutPending = false;
            setSizeDp(mSizeDp);
            update();
        }
    }

    /**
     * If the adapter is already attached it only refreshes; otherwise it installs the manager for
     * the current list, pushes the list, map, loop count and animation into the adapter, and
     * attaches it.
     */
    private void update() {
        if (mItemList != null) {
            if (mAdapterAlreadySet) {
                mAdapter.notifyDataSetChanged();
            }
            else {
                setupLayoutManager(mItemList);
                mAdapter.init(mItemList, mLayoutResMap);
                mAdapter.setLoopedCnt(mLoopedCnt);
                mAdapter.setEnterAnim(mEnterAnim);
                super.setAdapter(mAdapter);

                mAdapter.notifyDataSetChanged();
                mAdapterAlreadySet = true;

                notifyDataChange();
            }
        }
    }

    public SListView(@NonNull Context context) {
        this(context, null);
    }

    public SListView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initStyleable has to run before init because init builds the adapter from the empty-item
     * values it reads.
     */
    public SListView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initStyleable(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Java runs this field initializer after the super constructor and before the constructor
     * body, so the detector exists before init. A single tap that reaches onTouchEvent while
     * scrolling is enabled calls the blank-click listener.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mOnBlankClickListener != null)
                mOnBlankClickListener.onClick(SListView.this);
            return true;
        }
    });

    /**
     * Returns the adapter position through the layout manager, or NO_POSITION for a null child.
     */
    public int getPosition(View child) {
        if (child != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            if (layoutManager != null)
                return layoutManager.getPosition(child);
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public final void setLayoutManager(@Nullable LayoutManager layout) {
        log("Forbidden setLayoutManager");
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The non-short-circuit | lets both the gesture detector and RecyclerView see every event.
        // With scrolling off, only the touch listener sees the event, and its result is returned.
        if (mScrollEnabled)
            return (mGestureDetector.onTouchEvent(e)) | super.onTouchEvent(e);
        else {
            return mOnTouchListener != null && mOnTouchListener.onTouch(this, e);
        }
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
        // A disabled view consumes every event, so neither it nor its children react. With
        // scrolling off, events go straight to onTouchEvent and children never receive them.
        if (!isEnabled())
            return true;

        if (!mScrollEnabled)
            return onTouchEvent(ev);
        else {
            ViewGroup viewPager = getParentViewPager();
            if (viewPager == null)
                return super.dispatchTouchEvent(ev);
            else {
                // While a gesture is in progress the pager and its inner scrolling view are told
                // not to intercept, so horizontal drags scroll this list rather than change page;
                // interception is restored on up or cancel.
                switch (ev.getAction()) {
                    // getAction includes pointer-index bits, so a secondary finger's pointer-up
                    // falls to the default branch and keeps interception blocked.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                return super.dispatchTouchEvent(ev);
            }
        }
    }

    /**
     * The list and map are kept by reference and shared with the adapter, so a caller can change
     * the same list and then call a notify method.
     */
    public void init(List<SListViewItem> itemList, SparseIntArray layoutResMap) {
        log("init");

        mItemList = itemList;
        mLayoutResMap = layoutResMap;

        log("init in");

        setupLayoutManager(itemList);

        mAdapter.init(mItemList, mLayoutResMap);
        notifyDataChange();
    }

    public void setScrollHandler(ScrollHandler scrollHandler) {
        mScrollHandler = scrollHandler;
    }

    /**
     * Replaces only the list; the layout map stays as set by init, and moving between an empty and
     * a non-empty list can switch the layout manager.
     */
    public void setItemList(List<SListViewItem> itemList) {
        mItemList = itemList;

        setupLayoutManager(itemList);

        mAdapter.setItemList(mItemList);
        notifyDataChange();
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Log.w(TAG, "No need to setAdapter anymore.");
    }

    /**
     * Kept here for update and passed straight to the adapter; no refresh is issued, so the item
     * count changes only after a notify call.
     */
    public void setLoopedCnt(int loopedCnt) {
        mLoopedCnt = loopedCnt;
        mAdapter.setLoopedCnt(loopedCnt);
    }

    public void setOnBlankClickListener(OnClickListener onBlankClickListener) {
        mOnBlankClickListener = onBlankClickListener;
    }

    /**
     * Does not call super, so the listener is not attached to this view; it goes to the adapter
     * for item views and is used by onTouchEvent when scrolling is off.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        if (mAdapter != null) {
            mAdapter.setOnTouchListener(l);
        }
        mOnTouchListener = l;
    }

    public boolean isLooped() {
        return mAdapter.isLooped();
    }

    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    /**
     * Only stored: the layout manager changes on the next init, setItemList or first update, while
     * getParentViewPager and setSizeDp use the new value at once.
     */
    public void setOrientation(boolean vertical) {
        mVertical = vertical;
    }

    public boolean isVertical() {
        return mVertical;
    }

    /**
     * For example, 120 on a vertical list sets the height to SScreen.dp2Px(120). Before the first
     * layout the value is only stored and tryInitLayout applies it.
     */
    public void setSizeDp(int sizeDp) {
        log("setSizeDp");
        mSizeDp = sizeDp;
        if (sizeDp > 0 && !mLayoutPending) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (mVertical)
                params.height = SScreen.dp2Px(mSizeDp);
            else
                params.width = SScreen.dp2Px(mSizeDp);
            setLayoutParams(params);
        }
    }

    /**
     * Returns the first visible adapter position, which in a looped list can exceed the list size;
     * returns 0 when there is no layout manager.
     */
    public int getPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager)getLayoutManager();
        if (layoutManager != null)
            return layoutManager.findFirstVisibleItemPosition();
        else
            return 0;
    }

    /**
     * Counts the child views currently attached, including items that are only partly visible.
     */
    public int getVisibleCount() {
        LinearLayoutManager layoutManager = (LinearLayoutManager)getLayoutManager();
        if (layoutManager != null)
            return layoutManager.getChildCount();
        else
            return 0;
    }

    public int getGridNum() {
        return mGridNum;
    }

    /**
     * This overload takes no argument and reports the layout manager's scroll direction, not
     * whether the content overflows.
     */
    public boolean canScrollVertically() {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager != null)
            return layoutManager.canScrollVertically();
        else
            return false;
    }

    public void notifyDataChange() {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        }
        else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike notifyDataChange, it also refreshes the drawable state once the adapter is attached.
     */
    public void notifyDataChanged() {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        }
        else {
            mAdapter.notifyDataSetChanged();
            super.refreshDrawableState();
        }
    }

    /**
     * The position-based variants forward RecyclerView's item notifications using adapter
     * positions, which in a looped list are not list indices.
     */
    public void notifyDataChanged(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        }
        else {
            mAdapter.notifyItemChanged(position);
            super.refreshDrawableState();
        }
    }

    public void notifyDataInserted(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        }
        else {
            mAdapter.notifyItemInserted(position);
            super.refreshDrawableState();
        }
    }

    public void notifyDataRemoved(int position) {
        if (!mAdapterAlreadySet) {
            super.setAdapter(mAdapter);
            mAdapterAlreadySet = true;
        }
        else {
            mAdapter.notifyItemRemoved(position);
            super.refreshDrawableState();
        }
    }

    public List<SListViewItem> getItemList() {
        return mItemList;
    }

    /**
     * A null text, a zero colour or a non-positive size keeps the previous value, while the image
     * id is always replaced. Views already shown change only when the empty item is bound again.
     */
    public void setEmptyUi(int emptyImgResId, String emptyTextString, int emptyTextColor, float emptyTextSize) {
        mEmptyResId = emptyImgResId;
        if (emptyTextString != null)
            mEmptyPhrase = emptyTextString;
        if (emptyTextColor != 0)
            mEmptyPhraseColor = emptyTextColor;
        if (emptyTextSize > 0)
            mEmptyPhraseSize = emptyTextSize;
        if (mAdapter != null)
            mAdapter.updateEmptyUi(mEmptyResId, mEmptyPhrase, mEmptyPhraseColor, mEmptyPhraseSize);
    }

    public void setEnterAnim(int enterAnim) {
        mEnterAnim = enterAnim;
        mAdapter.setEnterAnim(enterAnim);
    }

    /**
     * Registers the id with the shared SResizableFontManager instance, the same one the adapter's
     * updater calls on each bound item view.
     */
    public void addResizableFontItem(int id, int fontSize0, int fontSize1, int fontSize2, int fontSize3, int fontSize4) {
        SResizableFontManager.getInstance().addItem(id, fontSize0, fontSize1, fontSize2, fontSize3, fontSize4);
    }

    public void addResizableFontItem(int id) {
        SResizableFontManager.getInstance().addItem(id);
    }

    /**
     * The body is empty, so nothing is logged, though callers still build their message strings.
     */
    private static void log(String msg) {
    }

    /**
     * Called from the scroll listener added in initRecycleView, with this list as the argument.
     */
    public interface ScrollHandler {
        void onStartScroll(SListView listView);
        void onEndScroll(SListView listView);
        void onScrolled(SListView listView, int xDistance, int yDistance);
    }

    /**
     * Any negative loop count gives the adapter a count of Integer.MAX_VALUE for a non-empty list.
     */
    public static final int LOOP_UNLIMITED = -1;
    public static final int ENTER_ANIM_DISABLED = 0;
    /**
     * The adapter maps each of these values to an animation resource in setAnimation.
     */
    public static final int ENTER_ANIM_EN_SLIDE_IN_BOTTOM = 1;
    public static final int ENTER_ANIM_EN_FADE_IN = 2;
}
