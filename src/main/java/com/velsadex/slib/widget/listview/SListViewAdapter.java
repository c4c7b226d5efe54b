/*
 * Binds a shared list of SListViewItem to views for SListView. Each item's ViewType selects a
 * layout from the type-to-layout map, and the item fills the inflated view in setupView. An empty
 * list shows one built-in empty item at position 0. A loop count repeats the list or makes it
 * endless, with positions wrapped modulo the list size. The owning list view supplies the grid
 * number, orientation and size used to size new cells.
 */
package com.velsadex.slib.widget.listview;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.List;

class SListViewAdapter extends RecyclerView.Adapter<SListViewAdapter.ViewHolder> {
    private static final String TAG = "SListViewAdapter";
    private static final boolean DEBUG = false;
    private final SListView mListView;
    private List<SListViewItem> mItemList;
    private SparseIntArray mLayoutResMap;
    private View.OnTouchListener mOnTouchListener = null;
    private int mLoopedCnt;
    private Updater mUpdater;
    /**
     * The highest position animated so far. Only positions beyond it animate, so scrolling back
     * does not replay. Because bind passes wrapped positions, a looped list of 5 animates
     * positions 0 to 4; position 5 wraps to 0 and does not animate.
     */
    private int mLastAnimPosition = -1;
    private int mEnterAnim = SListView.ENTER_ANIM_DISABLED;
    private int mEmptyResId;
    private String mEmptyPhrase;
    private int mEmptyPhraseColor;
    private float mEmptyPhraseSize;

    private void setAnimation(View viewToAnimate, int position) {
        if (mEnterAnim == SListView.ENTER_ANIM_DISABLED)
            return;

        // Any mEnterAnim value other than the two named constants loads nothing and leaves
        // mLastAnimPosition unchanged.
        if (position > mLastAnimPosition) {
            int animResId = -1;
            switch (mEnterAnim) {
                case SListView.ENTER_ANIM_EN_SLIDE_IN_BOTTOM:
                    animResId = R.anim.anim_slide_in_bottom;
                    break;
                case SListView.ENTER_ANIM_EN_FADE_IN:
                    animResId = R.anim.anim_fade_in;
                    break;
            }

            if (animResId != -1) {
                Animation animation = AnimationUtils.loadAnimation(mListView.getContext(), animResId);
                viewToAnimate.startAnimation(animation);
                mLastAnimPosition = position;
            }
        }
    }

    private void setupEmptyItemView(View itemView) {
        if (itemView != null) {
            ImageView iv = itemView.findViewById(R.id.slib_iv_list_empty);
            TextView tv = itemView.findViewById(R.id.slib_tv_list_empty);
            if (iv != null) {
                iv.setImageResource(mEmptyResId);
            }
            if (tv != null) {
                tv.setText(mEmptyPhrase);
                tv.setTextColor(mEmptyPhraseColor);
                // mEmptyPhraseSize is kept in pixels and converted with SScreen.pxToDp before
                // being passed to setTextSize.
                tv.setTextSize(SScreen.pxToDp(mEmptyPhraseSize));
            }
        }
    }

    public SListViewAdapter(SListView listView, int emptyResId, String emptyPhrase, int emptyPhraseColor, float emptyPhraseSize) {
        mListView = listView;
        mEmptyResId = emptyResId;
        mEmptyPhrase = emptyPhrase;
        mEmptyPhraseColor = emptyPhraseColor;
        mEmptyPhraseSize = emptyPhraseSize;
        mLoopedCnt = 0;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, in a looped list of 3, position 7 maps to item 1; for an empty list
        // position 0 returns the empty type; a null list falls back to the default type.
        if (mItemList != null) {
            if (isLooped() && !mItemList.isEmpty())
                position = position % mItemList.size();

            if (position < mItemList.size())
                return mItemList.get(position).ViewType;
            else if (position == 0) {
                return SListViewItem.ITEM_TYPE_EMPTY_ITEM;
            }
            else {
                log("getItemViewType error");
                throw new IllegalArgumentException("[getItemViewType] position is out of bounds. (" + position + "/" + mItemList.size() + ").");
            }
        }
        else
            return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        log("onCreateViewHolder: viewType " + viewType);
        int itemLayoutResId = 0;
        if (viewType == SListViewItem.ITEM_TYPE_EMPTY_ITEM) {
            itemLayoutResId = R.layout.slib_item_list_empty;
        }
        else if (mLayoutResMap != null) {
            // SparseIntArray.get returns 0 for an unmapped type, which ends in the exception
            // below.
            itemLayoutResId = mLayoutResMap.get(viewType);
        }

        if (itemLayoutResId != 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResId, parent, false);
            if (viewType != SListViewItem.ITEM_TYPE_EMPTY_ITEM) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                int gridNum = mListView.getGridNum();
                if (gridNum <= 0)
                    gridNum = 1;
                if (mListView.isVertical()) {
                    // Only an explicit 0 qualifies, since MATCH_PARENT and WRAP_CONTENT are
                    // negative. For example, a list 1080 pixels wide with 3 columns gives each
                    // cell a height of 360; with one column the cell is as tall as the list is
                    // wide.
                    if (lp.height == 0) {
                        lp.height = mListView.getWidth() / gridNum;
                        view.setLayoutParams(lp);
                    }
                } else {
                    if (lp.width == 0) {
                        lp.width = mListView.getHeight() / gridNum;
                        view.setLayoutParams(lp);
                    }
                }
            }
            return new ViewHolder(view);
        }
        else {
            log("onCreateViewHolder error.");
            throw new IllegalArgumentException("[onCreateViewHolder] UNKNOWN viewType. (" + viewType + ").");
        }
    }

    /**
     * Keeps references to the caller's list and map without copying them.
     */
    public void init(List<SListViewItem> itemList, SparseIntArray layoutResMap) {
        mItemList = itemList;
        mLayoutResMap = layoutResMap;
    }

    public void setItemList(List<SListViewItem> itemList) {
        mItemList = itemList;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // This relies on getItemCount having replaced a null list with an empty one in its
        // non-looped branch.
        if (position == 0 && mItemList.isEmpty()) {
            setupEmptyItemView(holder.itemView);
        }
        else {
            if (isLooped() && !mItemList.isEmpty())
                position = position % mItemList.size();

            if (position < mItemList.size()) {
                // Stores the wrapped list index, not the adapter position, on the item.
                mItemList.get(position).position = position;
                final View itemView = holder.itemView;
                // The lambda reads mOnTouchListener on each event, so a later setOnTouchListener
                // reaches views that are already bound without rebinding them.
                itemView.setOnTouchListener((v, event) -> mOnTouchListener != null && mOnTouchListener.onTouch(v, event));
                mItemList.get(position).setupView(itemView);
                // Runs after setupView, so the updater works on the view as the item left it.
                if (mUpdater != null)
                    mUpdater.onUpdate(itemView);

                setAnimation(holder.itemView, position);
            } else {
                throw new IllegalArgumentException("[onBindViewHolder] position is out of bounds. (" + position + "/" + mItemList.size() + ").");
            }
        }
    }

    @Override
    public int getItemCount() {
        // Integer.MAX_VALUE gives an effectively endless list for negative counts; an empty list
        // still shows its empty item.
        if (mLoopedCnt < 0 && mItemList != null && !mItemList.isEmpty())
            return Integer.MAX_VALUE;
        else if (mLoopedCnt > 1) {
            // For example, 4 items with a loop count of 3 give 12 positions; an empty list gives 0
            // here, so no empty item appears.
            return mItemList.size() * mLoopedCnt;
        }
        else {
            if (mItemList == null)
                mItemList = new ArrayList<>();
            if (!mItemList.isEmpty())
                return mItemList.size();
            else
                return 1; // Empty item always display at position 0
        }
    }

    private static void log(String msg) {
    }

    /**
     * Called once after each non-empty bind.
     */
    public interface Updater {
        void onUpdate(View view);
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setOnTouchListener(View.OnTouchListener l) {
        mOnTouchListener = l;
    }

    /**
     * True for any nonzero count; with a count of 1 the total equals the list size, so the modulo
     * changes nothing.
     */
    public boolean isLooped() {
        return mLoopedCnt != 0;
    }

    public void setLoopedCnt(int loopedCnt) {
        mLoopedCnt = loopedCnt;
    }

    public void setUpdater(Updater updater) {
        mUpdater = updater;
    }

    /**
     * Overwrites all four values with no filtering, unlike SListView.setEmptyUi; they apply the
     * next time the empty item is bound.
     */
    public void updateEmptyUi(int emptyImgResId, String emptyTextString, int emptyTextColor, float emptyTextSize) {
        mEmptyResId = emptyImgResId;
        mEmptyPhrase = emptyTextString;
        mEmptyPhraseColor = emptyTextColor;
        mEmptyPhraseSize = emptyTextSize;
    }

    public void setEnterAnim(int enterAnim) {
        mEnterAnim = enterAnim;
    }
}
