package com.velsadex.slib.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.R;
import com.velsadex.slib.platform.SFont;
import com.velsadex.slib.platform.SResizableFontManager;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SLinearLayoutManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SListView extends RecyclerView {
    private static final String TAG = "SListView";
    private static final boolean DEBUG = false;
    /**
     * Payload string passed to notifyItemChanged and notifyItemRangeChanged for selection
     * repaints; row callbacks recognise it with cmdSelChanged.
     */
    private static final String CMD_SEL_CHANGED = "selChanged";
    private static final int GRID_NUM_MIN = 1;
    private static final int GRID_NUM_MAX = 6;

    /**
     * View type 0 is used by plain data rows, and the negative types by rows the list adds itself;
     * updateItemView routes those built-in types before it looks at mLayoutCallbackMap, so a
     * callback registered under them is never called.
     */
    private static final int ITEM_TYPE_DEFAULT = 0;
    private static final int ITEM_TYPE_TAIL_MARGIN = -1;
    private static final int ITEM_TYPE_LOAD_MORE = -2;

    /**
     * Placeholder row shown when the list holds no real rows; onCreateViewHolder takes its layout
     * from emptyLayoutRes, not from mLayoutResMap.
     */
    private static final int ITEM_TYPE_EMPTY_ITEM = -100;

    /**
     * Values for setEnterAnim; setAnimation treats any other value like ENTER_ANIM_DISABLED.
     */
    public static final int ENTER_ANIM_DISABLED = 0;
    public static final int ENTER_ANIM_EN_SLIDE_IN_BOTTOM = 1;
    public static final int ENTER_ANIM_EN_FADE_IN = 2;

    /**
     * How many rows from the end the last visible row may be before scrolling asks for the next
     * page; zero or negative falls back to 5 in onScrolled.
     */
    private int mAutoLoadBufSize;
    /**
     * True from setDataCallback until the first page arrives; while set, the empty row shows the
     * loading text and autoLoadDataOnLoad drops whatever it receives.
     */
    private boolean mInitLoading;
    /**
     * True while a LoadCallback request is outstanding; onScrolled starts no further auto-load and
     * setSelected only stores its request in mToSelList.
     */
    private boolean mIsLoading;
    /**
     * Deltas of the most recent onScrolled call, not absolute scroll offsets.
     */
    private float mScrollPosX;
    private float mScrollPosY;

    /**
     * Selection requested while a load was running; initDataOnLoad applies it after the first page
     * is set, and an item click discards it through clrToSelList.
     */
    private List<Integer> mToSelList;
    /**
     * Code of the installed layout manager as computed in setupLayoutManager; it starts at -1,
     * which no computed code equals, so the first call always installs a manager.
     */
    private int mLayoutManagerId;

    /**
     * View type to layout resource. SparseIntArray returns 0 for a missing key, and
     * onCreateViewHolder treats 0 as an unknown type and throws.
     */
    private final SparseIntArray mLayoutResMap = new SparseIntArray();
    /**
     * View type to bind callback, consulted by updateItemView only for types other than the
     * default, empty and tail-margin ones.
     */
    private final SparseArray<LayoutCallback> mLayoutCallbackMap = new SparseArray<>();
    /**
     * When false, touches bypass RecyclerView handling and go only to mOnTouchListener, so the
     * list neither scrolls nor reports blank-area taps.
     */
    private boolean mScrollEnabled = true;
    private LoadCallback mLoadCallback;
    private PreloadCallback mPreloadCallback;
    private ItemClickCallback mItemClickCallback;
    private ItemLongClickCallback mItemLongClickCallback;
    private ScrollPositionCallback mScrollPositionCallback;
    private ScrollStateCallback mScrollStateCallback;
    private SizeChangedCallback mSizeChangedCallback;
    private int mEnterAnim;
    private View.OnClickListener mOnBlankClickListener;
    /**
     * Kept here instead of being handed to View.setOnTouchListener; onTouchEvent consults it only
     * while scrolling is disabled, and every bound row forwards its own touches to it.
     */
    private View.OnTouchListener mOnTouchListener;

    /**
     * A single tap that reaches onTouchEvent while scrolling is enabled is reported as a
     * blank-area click; super.onTouchEvent still sees that up event.
     */
    private final GestureDetector mGestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    if (mOnBlankClickListener != null) {
                        mOnBlankClickListener.onClick(SListView.this);
                    }
                    return true;
                }
            });

    public SListView(Context context) {
        this(context, null);
    }

    public SListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init() is called from this constructor, so a subclass override runs before that subclass's
     * own field initializers. The order is needed: setupLayoutManager runs while there is no
     * adapter yet and installs a plain linear manager, and only then does setupRecycleView create
     * the adapter. EmptyUIConfig.init runs on every construction and refreshes the shared
     * empty-row messages from this context.
     */
    public SListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLayoutManagerId = -1;
        EmptyUIConfig.init(context);
        init();
        setupLayoutManager();
        setupRecycleView();
    }

    /**
     * Empty hook for subclasses, called once from the constructor before the layout manager and
     * adapter exist, so getAdapter() returns null inside it.
     */
    public void init() {

    }

    /**
     * Registers a row layout and its bind callback under one view type, replacing any earlier
     * entry for that type; items created with new Item(viewType, data) then use both.
     */
    public void addItemType(int viewType, int resId, LayoutCallback callback) {
        mLayoutResMap.put(viewType, resId);
        mLayoutCallbackMap.put(viewType, callback);
    }

    /**
     * Forwards to the process-wide SResizableFontManager singleton, which onBindViewHolder asks on
     * every bind to update the row with SFont's current level.
     */
    public void addResizableFontItem(int resId) {
        SResizableFontManager.getInstance().addItem(resId);
    }

    public void addResizableFontItem(int resId, int fontSize0, int fontSize1, int fontSize2, int fontSize3, int fontSize4) {
        SResizableFontManager.getInstance().addItem(resId, fontSize0, fontSize1, fontSize2, fontSize3, fontSize4);
    }

    /**
     * Delegates to the installed layout manager, so the answer follows the orientation chosen in
     * setupLayoutManager; false while no manager is installed.
     */
    public boolean canScrollVertically() {
        RecyclerView.LayoutManager llm = super.getLayoutManager();
        if (llm != null) {
            return llm.canScrollVertically();
        }
        return false;
    }

    /**
     * Goes through setItems, which turns the empty list into a single empty row, clears the
     * adapter's selection indices and re-picks the layout manager.
     */
    public void clearItems() {
        setItems(new ArrayList<Item>());
    }

    /**
     * An empty list clears the selection: the single-select branch sees index -1, and in
     * multi-select mode retainAll with an empty list drops every entry.
     */
    public void clrSelected() {
        setSelected(new ArrayList<Integer>());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled())  // Disabled view should not be clickable
            return true;
        // With scrolling off, events skip child dispatch and go straight to onTouchEvent, so row
        // views receive none of them.
        if (!mScrollEnabled) {
            return onTouchEvent(ev);
        }
        // getParentViewPager returns null for vertical lists, so only horizontal lists take part
        // in the pager handling below.
        final ViewPager2 vp = getParentViewPager();
        if (vp == null) {
            return super.dispatchTouchEvent(ev);
        }
        // Every event except up and cancel, moves included, keeps the pager's paging off and stops
        // its parents intercepting, so horizontal drags scroll this list; up or cancel hands
        // control back, otherwise the pager would stay unswipeable after the gesture.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                vp.setUserInputEnabled(true);
                vp.requestDisallowInterceptTouchEvent(false);
                break;

            case MotionEvent.ACTION_DOWN:
            default:
                vp.setUserInputEnabled(false);
                vp.requestDisallowInterceptTouchEvent(true);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hook for a custom empty-row look; returning null keeps EmptyUIConfig.def(). It is not
     * consulted while the first page is loading.
     */
    public EmptyUIConfig emptyUIConfig() {
        return null;
    }

    /**
     * Layout for the empty row; emptyUiUpdate fills its views with ids iv_item_img and iv_item_msg
     * when the layout contains them.
     */
    @LayoutRes
    public int emptyLayoutRes() {
        return R.layout.lay_item_empty;
    }

    /**
     * Chooses the loading config while the first page is pending, else the subclass config or the
     * shared default, then applies image, text, colour and size. msgSize holds a pixel value from
     * getDimension or dpToPx and passes through SScreen.pxToDp before TextView.setTextSize(float),
     * which reads its argument as scaled pixels.
     */
    public void emptyUiUpdate(@NonNull View itemView) {
        log("emptyUiUpdate -> mLayoutManagerId " + mLayoutManagerId);
        final EmptyUIConfig config;
        if (mInitLoading) {
            config = EmptyUIConfig.loading();
        } else {
            final EmptyUIConfig custom = emptyUIConfig();
            config = custom != null ? custom : EmptyUIConfig.def();
        }
        final ImageView iv = itemView.findViewById(R.id.iv_item_img);
        final TextView tv = itemView.findViewById(R.id.iv_item_msg);
        if (iv != null) {
            iv.setImageResource(config.imgResId);
        }
        if (tv != null) {
            tv.setText(config.msg);
            tv.setTextColor(config.msgColor);
            tv.setTextSize(SScreen.pxToDp(config.msgSize));
        }
    }

    /**
     * Visits every row in adapter order, empty and tail-margin rows included. The callback gets
     * the live Item objects, so changes to them need a notify call to repaint, and adding or
     * removing rows from inside the callback breaks the loop with ConcurrentModificationException.
     */
    public void forEachItems(ForEachItemCallback callback) {
        if (callback != null) {
            ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
            if (adapter != null) {
                for (Item item : adapter.mItems) {
                    callback.onFoundItem(item);
                }
            }
        }
    }

    /**
     * Adapter position of the first visible row, or -1 when no adapter or no row is laid out.
     */
    public int getFirstPosition() {
        int index = -1;
        final LinearLayoutManager llm = (LinearLayoutManager) super.getLayoutManager();
        if (llm != null) {
            index = llm.findFirstVisibleItemPosition();
        }
        return index == RecyclerView.NO_POSITION ? -1 : index;
    }

    /**
     * Returns the position of the row drawn under the point, given in this view's coordinates, or
     * -1 when the point hits no row.
     */
    public int getFirstPosition(float x, float y) {
        final View child = super.findChildViewUnder(x, y);
        if (child == null) {
            return -1;
        }
        return getPosition(child);
    }

    /**
     * Walks up the parent chain and returns the nearest ViewPager2 ancestor, stopping at the first
     * parent that is not a View, such as the view root; vertical lists skip the search.
     */
    @Nullable
    private ViewPager2 getParentViewPager() {
        if (isVertical()) {
            return null;
        }
        log("getParentViewPager IN");
        View v = SListView.this;
        do {
            log("================> PARENT check");
            if (v.getParent() instanceof ViewPager2) {
                log("getParentViewPager FOUND");
                return (ViewPager2) v.getParent();
            }
            if (v.getParent() == null || !(v.getParent() instanceof View)) {
                log("getParentViewPager FAIL1");
                return null;
            }
            v = (View) v.getParent();
        } while (v != null);
        log("getParentViewPager FAIL2");
        return null;
    }

    /**
     * Null when there is no adapter or the position is outside 0..size-1.
     */
    @Nullable
    public Item getItem(int position) {
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null) {
            return adapter.getItem(position);
        }
        return null;
    }

    /**
     * Counts placeholder rows too: after clearItems it returns 1 for the empty row, and a
     * tail-margin row adds one.
     */
    public int getItemListSize() {
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null) {
            return adapter.getItems().size();
        }
        return 0;
    }

    public float getLastScrollPosX() {
        return mScrollPosX;
    }

    public float getLastScrollPosY() {
        return mScrollPosY;
    }

    /**
     * The adapter uses indexOf, and Item does not override equals, so only the same Item instance
     * is found.
     */
    public int getPosition(Item item) {
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null && item != null) {
            return adapter.getPosition(item);
        }
        return -1;
    }

    /**
     * Adapter position of a child view as reported by the layout manager; -1 for null or when no
     * manager exists.
     */
    public int getPosition(View v) {
        if (v != null) {
            final LinearLayoutManager llm = (LinearLayoutManager) super.getLayoutManager();
            if (llm != null) {
                return llm.getPosition(v);
            }
        }
        return -1;
    }

    /**
     * Items at the selected indices, in selection order; indices outside the current list are
     * skipped.
     */
    public List<Item> getSelItems() {
        final List<Item> items = new ArrayList<>();
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        return adapter != null ? adapter.getSelItems() : items;
    }

    /**
     * Number of child views currently attached to the layout manager, not the number of data rows.
     */
    public int getVisibleCount() {
        int count = 0;
        final LinearLayoutManager llm = (LinearLayoutManager) super.getLayoutManager();
        if (llm != null) {
            count = llm.getChildCount();
        }
        return count;
    }

    /**
     * Top edge of the row at that position relative to this list, or 0 when the list is horizontal
     * or the row is not laid out, which cannot be told apart from a row sitting at the top.
     */
    public float getY(int position) {
        if (isVertical()) {
            final LinearLayoutManager llm = (LinearLayoutManager) super.getLayoutManager();
            if (llm != null) {
                final View childView = llm.findViewByPosition(position);
                if (childView != null) {
                    return childView.getY();
                }
            }
        }
        return 0;
    }

    /**
     * Column count hook: values above 1 select a GridLayoutManager, and onCreateViewHolder divides
     * the cross-axis size by it, with values below 1 counting as 1.
     */
    public int gridNum() {
        return 0;
    }

    /**
     * True when every row is the empty placeholder or there are no rows at all; any data or
     * tail-margin row makes it false.
     */
    public boolean isEmpty() {
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null) {
            return adapter.isItemsEmpty();
        }
        return true;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    /**
     * Orientation hook; the base list is vertical. Only horizontal lists look for a ViewPager2
     * parent, and only vertical ones get work from getY and release.
     */
    public boolean isVertical() {
        return true;
    }

    /**
     * Bind hook for default-type rows; cmd is empty on full binds and carries the payload, such as
     * the selection command, on partial ones.
     */
    public void itemViewOnUpdate(@NonNull View itemView, Item item, String cmd) {

    }

    /**
     * Partial rebind of one row with cmd as payload; an empty cmd leads to no update, since the
     * payload bind skips empty strings.
     */
    public void notify(int position, String cmd) {
        final ListViewAdapter adapter = (ListViewAdapter)super.getAdapter();
        if (adapter != null) {
            adapter.notifyItemChanged(position, cmd);
        }
    }

    /**
     * Sends the selection payload to every row, so each row's hook can redraw from
     * Item.isSelected.
     */
    public void notifyAllSelChanged() {
        final ListViewAdapter adapter = (ListViewAdapter)super.getAdapter();
        if (adapter != null) {
            final int count = adapter.getItems().size();
            if (count > 0) {
                adapter.notifyItemRangeChanged(0, count, CMD_SEL_CHANGED);
            }
        }
    }

    /**
     * Rebinds every row; unlike setItems it does not re-pick the layout manager.
     */
    public void notifyDataChanged() {
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void notifyDataChanged(int positionStart) {
        notifyDataChanged(positionStart, positionStart);
    }

    /**
     * A start at or past the end notifies positionStart alone. Example: (3, 5) notifies 3 rows
     * starting at 3, while (5, 3) notifies row 5 only.
     */
    public void notifyDataChanged(int positionStart, int positionEnd) {
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null) {
            if (positionStart >= positionEnd) {
                adapter.notifyItemChanged(positionStart);
            } else {
                // positionEnd is inclusive here and in the insert and remove variants below.
                adapter.notifyItemRangeChanged(positionStart, positionEnd - positionStart + 1);
            }
            super.refreshDrawableState();
        }
    }

    public void notifyDataInserted(int positionStart) {
        notifyDataInserted(positionStart, positionStart);
    }

    /**
     * These methods only notify; the adapter's list must already have been changed to match, or
     * RecyclerView's row counts disagree with it.
     */
    public void notifyDataInserted(int positionStart, int positionEnd) {
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null) {
            if (positionStart >= positionEnd) {
                adapter.notifyItemInserted(positionStart);
            } else {
                adapter.notifyItemRangeInserted(positionStart, positionEnd - positionStart + 1);
            }
            super.refreshDrawableState();
        }
    }

    public void notifyDataRemoved(int positionStart) {
        notifyDataRemoved(positionStart, positionStart);
    }

    public void notifyDataRemoved(int positionStart, int positionEnd) {
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null) {
            if (positionStart >= positionEnd) {
                adapter.notifyItemRemoved(positionStart);
            } else {
                adapter.notifyItemRangeRemoved(positionStart, positionEnd - positionStart + 1);
            }
            super.refreshDrawableState();
        }
    }

    /**
     * Hook called by release for each adapter position with its view, or with null for positions
     * that are not laid out.
     */
    public void onItemRelease(int position, View childView) {

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        log("onAttachedToWindow");
    }

    /**
     * Each detach runs release, so subclasses get onItemRelease calls every time the list leaves a
     * window.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        log("onDetachedFromWindow");
        release();
    }

    /**
     * setupViews runs only once both sides are positive. The size callback, when set, fires on
     * every change and gets the main-axis length: height for vertical lists, width for horizontal
     * ones.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            setupViews();
        }
        if (mSizeChangedCallback != null) {
            final int px = isVertical() ? h : w;
            mSizeChangedCallback.onSizeChanged(px);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mScrollEnabled) {
            return mGestureDetector.onTouchEvent(event) | super.onTouchEvent(event);
        } else {
            return mOnTouchListener != null && mOnTouchListener.onTouch(this, event);
        }
    }

    /**
     * Takes the same path as a row tap: checkSelected for selectable rows, then the click
     * callback; items not in the list are ignored.
     */
    public void performItemOnClick(Item item) {
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null && item != null) {
            adapter.performItemOnClick(this, item);
        }
    }

    /**
     * Covers every adapter position, not only visible ones; findViewByPosition returns null for
     * rows that are not laid out.
     */
    public void release() {
        if (isVertical()) {
            final LinearLayoutManager llm = (LinearLayoutManager) super.getLayoutManager();
            if (llm != null) {
                int childCount = llm.getItemCount();
                for (int i = 0; i < childCount; ++i) {
                    this.onItemRelease(i, llm.findViewByPosition(i));
                }
            }
        }
    }

    /**
     * Removes one row and shifts the selected indices in the adapter; when only placeholder rows
     * remain afterwards, the list is reset to the empty row.
     */
    public void removeItem(int position) {
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null) {
            adapter.removeItem(position);
            final List<Item> items = adapter.getItems();
            if (items != null) {
                // keep the list as it is while any real item remains
                for (Item item : items) {
                    if (!item.typeIs(ITEM_TYPE_TAIL_MARGIN) &&
                            !item.typeIs(ITEM_TYPE_EMPTY_ITEM)) {
                        return;
                    }
                }
                // Rebuilt as the placeholder row, with the selection reset, the adapter notified
                // and the layout manager picked again.
                clearItems();
            }
        }
    }

    /**
     * Tail-margin rows are never selectable, yet a tap on them still reaches the item click
     * callback; an override returning false for other rows behaves the same way.
     */
    public boolean selectable(int position, Item item) {
        if (item != null && item.viewType == ITEM_TYPE_TAIL_MARGIN) {
            log("selectable false");
            return false;
        }
        return true;
    }

    /**
     * Selection cap: 0 or less turns selection off, 1 means single-select, a larger value allows
     * that many selected rows.
     */
    public int selectMax() {
        return 1;
    }

    /**
     * In single-select mode, true lets a second tap on the selected row, or an out-of-range
     * setSelected index, clear the selection.
     */
    public boolean singleSelCanClear() {
        return false;
    }

    /**
     * Wraps each element as a default-type Item, so every row uses the layout from
     * setDefaultItemType; null or empty data yields the empty row.
     */
    public <T> void setData(List<T> data) {
        List<Item> items = new ArrayList<>();
        if (data != null) {
            for (T raw : data) {
                items.add(new Item(raw));
            }
        }
        setItems(items);
    }

    /**
     * Starts paged loading and is ignored while a first load is pending. initLoadSize of 0 or less
     * becomes 10. The empty row shows the loading text until the DataCallback reaches
     * initDataOnLoad, which replaces the whole list.
     */
    public void setDataCallback(int initLoadSize, int autoLoadBufSize,
                                LoadCallback loadCallback, PreloadCallback preloadCallback) {
        if (mInitLoading)
            return;
        mAutoLoadBufSize = autoLoadBufSize;
        mLoadCallback = loadCallback;
        mPreloadCallback = preloadCallback;
        mInitLoading = true;
        {
            final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
            // Only an adapter with no rows at all gets the loading placeholder; a list that
            // already holds rows keeps showing them until the first page replaces them.
            if (adapter != null && adapter.getItems().size() <= 0) {
                List<Item> items = new ArrayList<>();
                items.add(Item.emptyItem());
                setItems(items);
            }
        }
        if (mLoadCallback != null) {
            // mIsLoading is set before load is called, because the callback may answer at once and
            // clear the flag in initDataOnLoad.
            final int loadSize = initLoadSize <= 0 ? 10 : initLoadSize;
            mIsLoading = true;
            mLoadCallback.load(0, loadSize, this::initDataOnLoad);
        }
    }

    /**
     * Layout for ITEM_TYPE_DEFAULT rows, the type produced by setData and Item(Object).
     */
    public void setDefaultItemType(int resId) {
        mLayoutResMap.put(ITEM_TYPE_DEFAULT, resId);
    }

    public void setEnterAnim(int enterAnim) {
        mEnterAnim = enterAnim;
    }

    public void setItemClickCallback(ItemClickCallback itemClickCallback) {
        mItemClickCallback = itemClickCallback;
    }

    public void setItemLongClickCallback(ItemLongClickCallback itemLongClickCallback) {
        mItemLongClickCallback = itemLongClickCallback;
    }

    /**
     * The list passed in is changed in place: a tail-margin row is appended when that layout is
     * registered, or the empty row when the list is empty. The adapter then copies the references,
     * so later changes to the caller's list are not seen. Before the adapter exists nothing
     * happens.
     */
    public void setItems(List<Item> items) {
        if (items != null) {
            handleItemsEmpty(items);
            final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
            if (adapter != null) {
                adapter.setItems(items);
                setupLayoutManager();
            }
        }
    }

    /**
     * Callers cannot install a layout manager: the call is only logged, and being final it cannot
     * be overridden; setupLayoutManager installs managers through super.setLayoutManager.
     */
    @Override
    public final void setLayoutManager(@Nullable LayoutManager layout) {
        log("Forbidden setLayoutManager");
    }

    public void setOnBlankClickListener(View.OnClickListener l) {
        mOnBlankClickListener = l;
    }

    /**
     * Overridden so View never receives the listener; mOnTouchListener is read by onTouchEvent and
     * by each bound row.
     */
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        mOnTouchListener = l;
    }

    /**
     * Read on every touch event by dispatchTouchEvent and onTouchEvent, so it applies from the
     * next event on.
     */
    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollEnabled = scrollEnabled;
    }

    public void setScrollPositionCallback(ScrollPositionCallback scrollPositionCallback) {
        mScrollPositionCallback = scrollPositionCallback;
    }

    public void setScrollStateCallback(ScrollStateCallback scrollStateCallback) {
        mScrollStateCallback = scrollStateCallback;
    }

    /**
     * In multi-select mode this leaves only this position selected, since entries not requested
     * are dropped.
     */
    public void setSelected(int position) {
        final List<Integer> psList = new ArrayList<>();
        psList.add(position);
        setSelected(psList);
    }

    /**
     * While mIsLoading is set the request is only stored, replacing any earlier pending one, and
     * initDataOnLoad applies it after the first page.
     */
    public void setSelected(List<Integer> psList) {
        if (mIsLoading) {
            mToSelList = psList;
            return;
        }
        mToSelList = null;
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null) {
            adapter.setSelected(psList);
        }
    }

    public void setSizeChangedCallback(SizeChangedCallback sizeChangedCallback) {
        mSizeChangedCallback = sizeChangedCallback;
    }

    /**
     * With a non-zero layout registered, setItems appends a tail-margin row to every non-empty
     * list, and later pages are inserted before it.
     */
    public void setTailMarginItemType(int resId) {
        mLayoutResMap.put(ITEM_TYPE_TAIL_MARGIN, resId);
    }

    /**
     * Bind hook for the tail-margin row, called on full binds and on every non-empty payload.
     */
    public void tailMarginItemViewOnUpdate(@NonNull View item, Item element) {

    }

    /**
     * Replaces the row's data object in place and rebinds it fully, so the hook sees an empty cmd;
     * positions out of range are ignored.
     */
    public void updateItemData(int position, Object data) {
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter != null) {
            adapter.updateItemData(position, data);
        }
    }

    /**
     * DataCallback for pages after the first. While a first load is pending the page is dropped
     * and mIsLoading stays set. Rows go in before the tail-margin row when there is one, else at
     * the end, and insertItems shifts the selection; an empty page only clears mIsLoading, so the
     * next scroll may ask again.
     */
    private void autoLoadDataOnLoad(List<Item> items) {
        if (mInitLoading)
            return;
        {
            final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
            if (adapter != null) {
                final int tailMarginIndex = adapter.getTailMarginIndex();
                if (tailMarginIndex > 0) {
                    adapter.insertItems(tailMarginIndex, items);
                } else {
                    adapter.addItems(items);
                }
            }
        }
        mIsLoading = false;
    }

    /**
     * Called on every item click, so a selection deferred during loading is dropped once the user
     * picks a row.
     */
    private void clrToSelList() {
        mToSelList = null;
    }

    /**
     * The tail-margin check runs before the empty check, so an empty list gets only the empty row
     * and no tail margin.
     */
    private void handleItemsEmpty(@Nullable List<Item> items) {
        if (items != null) {
            if (mLayoutResMap.get(ITEM_TYPE_TAIL_MARGIN) != 0 && !items.isEmpty()) {
                items.add(Item.tailMarginItem());
            }
            if (items.isEmpty()) {
                items.add(Item.emptyItem());
            }
        }
    }

    /**
     * DataCallback for the first page. mInitLoading is cleared before setItems so the rebind shows
     * the rows or, for an empty page, the default empty message instead of the loading text.
     * mIsLoading is cleared before mToSelList is applied, otherwise setSelected would only store
     * it again.
     */
    private void initDataOnLoad(@NonNull List<Item> items) {
        mInitLoading = false;
        setItems(items);
        mIsLoading = false;
        if (mToSelList != null) {
            setSelected(mToSelList);
            mToSelList = null;
        }
    }

    /**
     * Asks for loadBufSize + 2 rows. Example: 20 data rows plus a tail margin give itemsCount 21
     * and tail index 20, so with a buffer of 5 it calls load(20, 7). A PreloadCallback replaces
     * the start index with its own answer, and a negative answer skips the load.
     */
    private void loadMoreData(int currentDataSize, int loadBufSize) {
        final int loadSize = loadBufSize + 2;
        int begIndex = currentDataSize;
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        // The tail-margin row is not data, so the next page starts at its index.
        if (adapter != null && adapter.getTailMarginIndex() > 0) {
            begIndex = adapter.getTailMarginIndex();
        }
        if (mPreloadCallback != null && adapter != null) {
            begIndex = mPreloadCallback.preload(adapter.getItems());
            if (begIndex < 0) {
                return;
            }
        }
        mIsLoading = true;
        // mLoadCallback is set here, because onScrolled calls this only when it is non-null.
        mLoadCallback.load(begIndex, loadSize, this::autoLoadDataOnLoad);
    }

    /**
     * A plain linear manager is used while only placeholder rows exist; with data it is a grid
     * when gridNum() exceeds 1, else linear, oriented by isVertical(). A new manager is installed
     * only when the code changes, so repeated setItems calls keep the current manager and its
     * state. Example: a vertical 3-column list with data gets code 12.
     */
    private void setupLayoutManager() {
        int layoutManagerId = 0; // 0: empty, 1: linear, 2: grid; +10 when vertical
        RecyclerView.LayoutManager layoutManager;
        final ListViewAdapter adapter = (ListViewAdapter) super.getAdapter();
        if (adapter == null || adapter.isItemsEmpty()) {
            layoutManager = new SLinearLayoutManager(getContext());
        } else {
            final int gridNum = gridNum();
            if (gridNum > 1) {
                layoutManager = new GridLayoutManager(getContext(), gridNum);
                layoutManagerId = 2;
            } else {
                layoutManager = new SLinearLayoutManager(getContext());
                layoutManagerId = 1;
            }
            if (isVertical()) {
                ((LinearLayoutManager)layoutManager).setOrientation(RecyclerView.VERTICAL);
                layoutManagerId += 10;
            } else {
                ((LinearLayoutManager)layoutManager).setOrientation(RecyclerView.HORIZONTAL);
            }
        }
        if (mLayoutManagerId != layoutManagerId) {
            mLayoutManagerId = layoutManagerId;
            super.setLayoutManager(layoutManager);
        }
    }

    /**
     * Clearing first means the scroll listener added below is the only one this view has at that
     * point; the adapter is attached last, after the constructor has installed the initial layout
     * manager.
     */
    private void setupRecycleView() {
        log("setupRecycleView");
        super.clearOnChildAttachStateChangeListeners();
        super.clearOnScrollListeners();
        super.addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                log("onScrollStateChanged " + newState);
                super.onScrollStateChanged(recyclerView, newState);
                if (mScrollStateCallback != null) {
                    mScrollStateCallback.onScrollStateChanged(newState != RecyclerView.SCROLL_STATE_IDLE);
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                log("onScrolled " + dx + "," + dy);
                super.onScrolled(recyclerView, dx, dy);
                // Auto-load fires on any scroll event, in either direction, once the last visible
                // position is within bufSize of the row count and no request is running. Example:
                // 30 rows, last visible 26, buffer 5: 30 <= 31, so a load starts.
                if (mLoadCallback != null) {
                    final LinearLayoutManager llm = (LinearLayoutManager) getLayoutManager();
                    if (llm != null) {
                        final int itemsCount = llm.getItemCount();
                        final int lastIndex = llm.findLastVisibleItemPosition();
                        final int bufSize = mAutoLoadBufSize > 0 ? mAutoLoadBufSize : 5;
                        if (!mIsLoading) {
                            if (itemsCount <= (lastIndex + bufSize)) {
                                loadMoreData(itemsCount, bufSize);
                            }
                        }
                    }
                }
                mScrollPosX = dx;
                mScrollPosY = dy;
                if (mScrollPositionCallback != null) {
                    mScrollPositionCallback.onScrolled(dx, dy);
                }
            }
        });
        // The adapter reaches this view only through a WeakReference and skips its work once that
        // reference is cleared.
        super.setAdapter(new ListViewAdapter(this));
    }

    private void setupViews() {

    }

    /**
     * Empty and tail-margin rows go to their hooks whatever the cmd, default rows to
     * itemViewOnUpdate, and other types to the callback from addItemType; a type without a
     * callback is left as inflated.
     */
    private void updateItemView(@NonNull View itemView, Item item, String cmd) {
        if (itemView != null && item != null) {
            final int viewType = item.viewType;
            if (viewType == ITEM_TYPE_EMPTY_ITEM) {
                emptyUiUpdate(itemView);
                return;
            }
            if (viewType == ITEM_TYPE_TAIL_MARGIN) {
                tailMarginItemViewOnUpdate(itemView, item);
                return;
            }
            if (viewType == ITEM_TYPE_DEFAULT) {
                itemViewOnUpdate(itemView, item, cmd);
                return;
            }
            final LayoutCallback callback = mLayoutCallbackMap.get(viewType);
            if (callback != null) {
                callback.onUpdate(itemView, item, cmd);
            }
        }
    }

    private static void log(String msg) {
    }

    /**
     * True on full binds, where onBindViewHolder passes an empty cmd.
     */
    public static boolean cmdNone(String cmd) {
        return cmd == null || cmd.isEmpty();
    }

    public static boolean cmdSelChanged(String cmd) {
        return cmd != null && cmd.equals(CMD_SEL_CHANGED);
    }

    @FunctionalInterface
    public interface ForEachItemCallback {
        void onFoundItem(Item item);
    }

    @FunctionalInterface
    public interface LayoutCallback {
        void onUpdate(@NonNull View itemView, Item item, String cmd);
    }

    @FunctionalInterface
    public interface ItemClickCallback {
        void onClick(int position, Item item);
    }

    @FunctionalInterface
    public interface ItemLongClickCallback {
        boolean onLongClick(int position, Item item);
    }

    @FunctionalInterface
    public interface LoadCallback {
        /**
         * Receives the start index and row count to fetch; answering through the DataCallback
         * clears mIsLoading, and until then no further auto-load is requested.
         */
        void load(int index, int num, DataCallback callback);
    }

    @FunctionalInterface
    public interface DataCallback {
        void onDataLoad(@NonNull List<Item> items);
    }

    @FunctionalInterface
    public interface PreloadCallback {
        /**
         * Returns the start index for the next auto-load from the current rows, placeholder rows
         * included; a negative result cancels that load.
         */
        int preload(List<Item> items);
    }

    @FunctionalInterface
    public interface ScrollPositionCallback {
        /**
         * Receives the per-event scroll deltas in pixels from onScrolled.
         */
        void onScrolled(int scrollX, int scrollY);
    }

    @FunctionalInterface
    public interface ScrollStateCallback {
        void onScrollStateChanged(boolean scrolling);
    }

    @FunctionalInterface
    public interface SizeChangedCallback {
        /**
         * Receives the main-axis size in pixels on every size change.
         */
        void onSizeChanged(int px);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }

    /**
     * One row: viewType picks its layout and bind path, data is any payload, and selected is kept
     * in step with the adapter's selection by setItemSelected.
     */
    public static class Item {
        int viewType;
        Object data;
        boolean selected;

        public Item(Object data) {
            this.viewType = SListView.ITEM_TYPE_DEFAULT;
            this.data = data;
        }

        public Item(int viewType, Object data) {
            this.viewType = viewType;
            this.data = data;
        }

        public static Item emptyItem() {
            return new Item(SListView.ITEM_TYPE_EMPTY_ITEM, null);
        }

        public static Item tailMarginItem() {
            return new Item(SListView.ITEM_TYPE_TAIL_MARGIN, null);
        }

        /**
         * Returns null both when data is null and when it is of another type.
         */
        public <T> T getData(Class<T> type) {
            if (type.isInstance(data)) {
                return type.cast(data);
            }
            return null;
        }

        public boolean isDefaultType() {
            return viewType == SListView.ITEM_TYPE_DEFAULT;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean typeIs(int viewType) {
            return this.viewType == viewType;
        }
    }

    /**
     * Text and image for the empty row. def() and loading() are lazily created shared instances,
     * so changes to them reach every list, and the static defaults are read only at construction.
     */
    public static class EmptyUIConfig {
        /**
         * Fallbacks used until init reads the resource colour and dimension; both feed the text
         * colour and pixel size of configs created later.
         */
        static int defMsgColor = 0xFF666666;
        static float defMsgSizes = SScreen.dpToPx(14.0f);
        private static EmptyUIConfig sDefEmptyUIConfig;
        private static EmptyUIConfig sLoadingEmptyUIConfig;

        int imgResId;
        String msg;
        int msgColor;
        float msgSize;

        public EmptyUIConfig(int imgResId, String msg) {
            this.imgResId = imgResId;
            this.msg = msg;
            this.msgColor = defMsgColor;
            this.msgSize = defMsgSizes;
        }

        public static EmptyUIConfig def() {
            if (sDefEmptyUIConfig == null) {
                sDefEmptyUIConfig = new EmptyUIConfig(0, "");
            }
            return sDefEmptyUIConfig;
        }

        /**
         * Both shared configs start with image resource 0, which leaves the empty row's ImageView
         * without a drawable.
         */
        public static EmptyUIConfig loading() {
            if (sLoadingEmptyUIConfig == null) {
                sLoadingEmptyUIConfig = new EmptyUIConfig(0, "");
            }
            return sLoadingEmptyUIConfig;
        }

        /**
         * On the first call colour and size are set before def() and loading() are created, so
         * those instances pick them up; later calls only refresh their messages and the defaults
         * for new configs.
         */
        public static void init(Context context) {
            defMsgColor = ContextCompat.getColor(context, R.color.colorListViewEmptyText);
            defMsgSizes = context.getResources().getDimension(R.dimen.list_view_empty_font_size);
            def().msg = context.getString(R.string.slib_list_empty_phrase);
            loading().msg = context.getString(R.string.slib_loading);
        }

        /**
         * A colour of 0 or a size of 0 or less keeps the current value, so fully transparent
         * colour 0 cannot be set here.
         */
        public void setup(int msgColor, float msgSize) {
            if (msgColor != 0) {
                this.msgColor = msgColor;
            }
            if (msgSize > 0) {
                this.msgSize = msgSize;
            }
        }
    }

    /**
     * Owns the row list and the selected indices. mSelIndexList holds positions, so each insert or
     * remove through this adapter shifts it, and Item.selected follows through setItemSelected,
     * which also sends the selection payload.
     */
    public static class ListViewAdapter extends RecyclerView.Adapter<SListView.ViewHolder> {
        private final WeakReference<SListView> mRef;
        private final List<Item> mItems;
        private final List<Integer> mSelIndexList;
        /**
         * Highest position animated so far; a row animates only when bound above it, so scrolling
         * back does not replay the animation.
         */
        private int mLastAnimPosition = -1;

        public ListViewAdapter(SListView listView) {
            mItems = new ArrayList<>();
            mSelIndexList = new ArrayList<>();
            mRef = new WeakReference<>(listView);
        }

        /**
         * Appends without notifying RecyclerView; the caller has to send the matching notify call.
         */
        public void addItem(Item item) {
            if (item == null) {
                return;
            }
            mItems.add(item);
        }

        public void addItems(List<Item> items) {
            if (items != null && items.size() > 0) {
                int oldSize = mItems.size();
                int addSize = items.size();
                mItems.addAll(items);
                notifyItemRangeInserted(oldSize, addSize);
            }
        }

        public Item getItem(int position) {
            if (position < 0 || position >= mItems.size()) {
                return null;
            }
            return mItems.get(position);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= 0 && position < mItems.size()) {
                final Item item = mItems.get(position);
                if (item != null) {
                    return item.viewType;
                } else {
                    return ITEM_TYPE_DEFAULT;
                }
            }
            return super.getItemViewType(position);
        }

        public List<Item> getItems() {
            return mItems;
        }

        public int getPosition(Item item) {
            if (item == null) {
                return -1;
            }
            return mItems.indexOf(item);
        }

        public List<Item> getSelItems() {
            final List<Item> items = new ArrayList<>();
            for (int i = 0; i < mSelIndexList.size(); ++i) {
                final int pos = mSelIndexList.get(i);
                if (pos < 0 || pos >= mItems.size()) {
                    continue;
                }
                items.add(mItems.get(pos));
            }
            return items;
        }

        /**
         * Returns the last index when the last row is the tail margin, else 0; callers treat 0 as
         * no tail margin.
         */
        public int getTailMarginIndex() {
            int index = 0;
            if (!mItems.isEmpty()) {
                final int dataSize = mItems.size();
                final Item item = mItems.get(dataSize - 1);
                if (item != null && item.viewType == ITEM_TYPE_TAIL_MARGIN) {
                    index = dataSize - 1;
                }
            }
            return index;
        }

        /**
         * An index equal to the size falls through to addItems; other out-of-range indices are
         * ignored. Example: selection [2, 7], 3 rows inserted at 5 gives [2, 10].
         */
        public void insertItems(int index, List<Item> items) {
            if (items != null && items.size() > 0) {
                if (index >= 0 && index < mItems.size()) {
                    final int count = items.size();
                    mItems.addAll(index, items);
                    notifyItemRangeInserted(index, items.size());
                    //adjust the sel index list
                    for (int i = 0; i < mSelIndexList.size(); ++i) {
                        int newIndex = mSelIndexList.get(i);
                        if (newIndex >= index) {
                            newIndex += count;
                            mSelIndexList.set(i, newIndex);
                        }
                    }
                } else if (index == mItems.size()) {
                    addItems(items);
                }
            }
        }

        /**
         * Also true for a list with no rows.
         */
        public boolean isItemsEmpty() {
            for (Item item : mItems) {
                if (item.viewType != ITEM_TYPE_EMPTY_ITEM) {
                    return false;
                }
            }
            return true;
        }

        @NonNull
        @Override
        public SListView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            log("onCreateViewHolder: viewType " + viewType);
            int resId = 0;
            final SListView sListView = mRef.get();
            if (sListView != null) {
                if (viewType == ITEM_TYPE_EMPTY_ITEM) {
                    resId = sListView.emptyLayoutRes();
                } else {
                    resId = sListView.mLayoutResMap.get(viewType);
                }
            }
            if (resId == 0) {
                log("onCreateViewHolder error.");
                throw new IllegalArgumentException("[onCreateViewHolder] UNKNOWN viewType. ("
                        + viewType + ").");
            }
            final View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(resId, viewGroup, false);
            if (viewType != ITEM_TYPE_EMPTY_ITEM) {
                final ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                int gridNum = sListView.gridNum();
                gridNum = gridNum > 0 ? gridNum : 1;
                if (sListView.isVertical()) {
                    if (lp.height == 0) {
                        lp.height = sListView.getWidth() / gridNum;
                        itemView.setLayoutParams(lp);
                    }
                } else {
                    if (lp.width == 0) {
                        lp.width = sListView.getHeight() / gridNum;
                        itemView.setLayoutParams(lp);
                    }
                }
            }
            return new ViewHolder(itemView);
        }

        /**
         * When checkSelected refuses a selectable row, for example because the multi-select cap is
         * reached, the click callback is not called either.
         */
        public void performItemOnClick(SListView sListView, @NonNull Item item) {
            if (sListView == null || item == null) {
                return;
            }
            final int position = getPosition(item);
            if (position < 0) {
                return;
            }
            if (sListView.selectable(position, item)) {
                if (!checkSelected(position)) {
                    return;
                }
            }
            sListView.clrToSelList();
            if (sListView.mItemClickCallback != null) {
                sListView.mItemClickCallback.onClick(position, item);
            }
        }

        /**
         * The shift loop looks at no more than selectMax() entries. Example with a cap of 2:
         * selection [1, 4] and row 2 removed gives [1, 3]; removing row 1 instead gives [3].
         */
        public void removeItem(int position) {
            final SListView sListView = mRef.get();
            if (sListView != null && position >= 0 && position < mItems.size()) {
                int selEnd = sListView.selectMax();
                int delIndex = -1;
                for (int i = 0; i < selEnd && i < mSelIndexList.size(); ++i) {
                    final int selPos = mSelIndexList.get(i);
                    if (selPos == position) {
                        delIndex = i;
                    } else if (selPos > position) {
                        mSelIndexList.set(i, selPos - 1);
                    }
                }
                if (delIndex >= 0) {
                    mSelIndexList.remove(delIndex);
                }
                mItems.remove(position);
                notifyItemRemoved(position);
            }
        }

        /**
         * An empty or null list leaves the current rows and selection untouched;
         * SListView.setItems never passes one, since handleItemsEmpty adds a row first.
         */
        public void setItems(List<Item> items) {
            if (items != null && items.size() > 0) {
                mItems.clear();
                mSelIndexList.clear();
                mItems.addAll(items);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns whether the request was applied. Single-select example: selection [2], request
         * [5] deselects row 2, stores 5 and selects row 5. Multi-select example with selectMax 3:
         * selection [1, 4], request [4, 6, 8, 9] keeps 4, adds 6 and 8, stops at the cap and
         * deselects 1.
         */
        public boolean setSelected(List<Integer> psList) {
            final SListView sListView = mRef.get();
            if (sListView != null && sListView.selectMax() > 0) {
                if (sListView.selectMax() == 1) { //single select mode
                    int newIndex = (psList == null || psList.isEmpty())
                            ? -1 : psList.get(0);
                    int oldIndex = (mSelIndexList.isEmpty())
                            ? -1 : mSelIndexList.get(0);
                    // An out-of-range index deselects when singleSelCanClear allows it. Otherwise
                    // only a negative index, such as from clrSelected, clears the selection.
                    if (newIndex < 0 || newIndex >= mItems.size()) {
                        if (sListView.singleSelCanClear() && oldIndex >= 0 && oldIndex < mItems.size()) {
                            setItemSelected(oldIndex, false);
                            mSelIndexList.clear();
                            return true;
                        }
                        if (newIndex < 0) {
                            setItemSelected(oldIndex, false);
                            mSelIndexList.clear();
                        }
                        return false;
                    } else if (newIndex != oldIndex) {
                        // setItemSelected ignores -1, so a first selection with no old index needs
                        // no special case.
                        setItemSelected(oldIndex, false);
                        if (mSelIndexList.isEmpty()) {
                            mSelIndexList.add(newIndex);
                        } else {
                            mSelIndexList.set(0, newIndex);
                        }
                        setItemSelected(newIndex, true);
                    }
                    return true;
                } else {
                    int selEnd = sListView.selectMax();
                    final List<Integer> oldSelList = new ArrayList<>(mSelIndexList);
                    for (int i = mSelIndexList.size() - 1; i >= selEnd; --i) {
                        // index is an Integer, so remove(Object) drops that value, not the element
                        // at that index.
                        final Integer index = mSelIndexList.get(i);
                        mSelIndexList.remove(index);
                    }
                    final List<Integer> newSelList = new ArrayList<>();
                    // psList must not be null in multi-select mode. Entries not requested now
                    // leave the selection, so they do not count against the cap.
                    mSelIndexList.retainAll(psList);
                    for (Integer index : psList) {
                        if (index < 0 || index >= mItems.size()) {
                            continue;
                        }
                        if (mSelIndexList.size() >= selEnd) {
                            break;
                        }
                        if (!mSelIndexList.contains(index)) {
                            mSelIndexList.add(index);
                            newSelList.add(index);
                        }
                        // Whatever is left in oldSelList after this loop and is no longer in the
                        // selection gets deselected.
                        oldSelList.remove(index);
                    }
                    for (int index : newSelList) {
                        setItemSelected(index, true);
                    }
                    for (int index : oldSelList) {
                        if (!mSelIndexList.contains(index)) {
                            setItemSelected(index, false);
                        }
                    }
                    return true;
                }
            }
            return false;
        }

        public void updateItemData(int position, Object data) {
            if (position >= 0 && position < mItems.size()) {
                final Item item = mItems.get(position);
                item.data = data;
                notifyItemChanged(position);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull SListView.ViewHolder holder, final int position) {
            final SListView listView = mRef.get();
            final View itemView = holder.itemView;
            if (listView == null) {
                return;
            }
            if (mItems.isEmpty()) {
                listView.updateItemView(itemView, new Item(ITEM_TYPE_EMPTY_ITEM, null), "");
            } else if (position >= 0 && position < mItems.size()) {
                final Item item = mItems.get(position);
                itemView.setOnTouchListener((view, event) -> listView.mOnTouchListener != null &&
                        listView.mOnTouchListener.onTouch(view, event));
                listView.updateItemView(itemView, item, "");
                itemView.setOnClickListener(view -> performItemOnClick(listView, item));
                if (listView.mItemLongClickCallback != null) {
                    // The position is looked up at click time, since later inserts or removes
                    // shift it without a rebind.
                    itemView.setOnLongClickListener(v -> listView.mItemLongClickCallback.onLongClick(getPosition(item), item));
                }
                setAnimation(holder.itemView, position);
            }
            // Runs on every full bind, so rows follow the current font level whenever they are
            // rebound.
            final int level = SFont.getLevel();
            SResizableFontManager.getInstance().update(itemView, level);
        }

        @Override
        public void onBindViewHolder(@NonNull SListView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, position);
                return;
            }
            final SListView listView = mRef.get();
            final View itemView = holder.itemView;
            if (listView != null) {
                final int pos = holder.getBindingAdapterPosition();
                for (Object obj : payloads) {
                    if (obj instanceof String) {
                        String cmd = ((String) obj);
                        if (cmd.isEmpty()) {
                            continue;
                        }
                        if (pos >= 0 && pos < mItems.size()) {
                            listView.updateItemView(itemView, mItems.get(pos), cmd);
                        }
                    }
                }
            }
        }

        /**
         * Applies a tap and reports whether the click should go on to the item callback.
         * Single-select: a second tap on the selected row clears it only when singleSelCanClear
         * allows, otherwise it stays selected. Multi-select toggles the row and returns false when
         * adding would pass the cap. Example with selectMax 2 and selection [0, 3]: tapping 5
         * returns false, tapping 3 leaves [0].
         */
        private boolean checkSelected(int position) {
            final SListView sListView = mRef.get();
            if (sListView == null) {
                return false;
            }
            if (sListView.selectMax() <= 0) {
                return true;
            }
            if (sListView.selectMax() == 1) {
                final List<Integer> psList = new ArrayList<>();
                if (!sListView.singleSelCanClear() || mSelIndexList.isEmpty() || mSelIndexList.get(0) != position) {
                    psList.add(position);
                }
                return setSelected(psList);
            } else {
                int selEnd = sListView.selectMax();
                // Entries beyond the current cap are dropped first; this matters only when
                // selectMax() now returns less than when they were added.
                for (int i = mSelIndexList.size() - 1; i >= selEnd; --i) {
                    final Integer index = mSelIndexList.get(i);
                    mSelIndexList.remove(index);
                }
                boolean canSel = true;
                if (mSelIndexList.contains(position)) {
                    final Integer posObj = position;
                    mSelIndexList.remove(posObj);
                    canSel = false;
                } else {
                    if (mSelIndexList.size() >= selEnd) {
                        return false;
                    }
                    mSelIndexList.add(position);
                }
                setItemSelected(position, canSel);
                // Every other selected row also gets the selection payload, not only the tapped
                // one.
                for (Integer index : mSelIndexList) {
                    if (index != position) {
                        setItemSelected(index, true);
                    }
                }
                return true;
            }
        }

        /**
         * Each position animates at most once for this adapter, and only while the rows bound are
         * climbing past every earlier animated position.
         */
        private void setAnimation(View view, int position) {
            final SListView sListView = mRef.get();
            if (sListView == null) {
                return;
            }
            int animRes = 0;
            if (sListView.mEnterAnim == ENTER_ANIM_DISABLED) {
                return;
            } else if (sListView.mEnterAnim == ENTER_ANIM_EN_SLIDE_IN_BOTTOM) {
                animRes = R.anim.anim_slide_in_bottom;
            } else if (sListView.mEnterAnim == ENTER_ANIM_EN_FADE_IN) {
                animRes = R.anim.anim_fade_in;
            } else {
                return;
            }
            if (position > mLastAnimPosition) {
                final Animation animation = AnimationUtils.loadAnimation(sListView.getContext(), animRes);
                view.startAnimation(animation);
                mLastAnimPosition = position;
            }
        }

        /**
         * Out-of-range positions, -1 included, are ignored; otherwise the flag is set and the row
         * gets the selection payload.
         */
        private void setItemSelected(int position, boolean selected) {
            if (position >= 0 && position < mItems.size()) {
                final Item item = mItems.get(position);
                if (item != null) {
                    item.selected = selected;
                    notifyItemChanged(position, CMD_SEL_CHANGED);
                }
            }
        }
    }
}
