/*
 * A tappable cell that shows one symptom, mood, quantity, color or Mlr value, or an add button
 * built by the one-argument constructor. setupView picks the display class from the value type and
 * passes it the value and the on state. A click is posted to the view and then handed to the
 * handler along with this item. toggle only flips the stored state, so the cell's look changes
 * only when setupView runs again.
 */
package com.pridator.period;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.widget.listview.SListViewItem;

class SymptomItem extends SListViewItem {
    private static final String TAG = "SymptomItem";
    private static final boolean DEBUG = false;

    interface EventHandler {
        void onClick(SymptomItem item);
    }

    private final SIValueType mValueType;
    private final int mValue;
    private boolean mOn;

    private final EventHandler mEventHandler;

    private static final int ITEM_TYPE_NORMAL = 1;

    SymptomItem(EventHandler handler) {
        // The add cell carries value -1 and is always on.
        this(SIValueType.ADD_SYMPTOM, -1, true, handler);
    }

    SymptomItem(SIValueType valueType, int value, boolean on, EventHandler handler) {
        ViewType = ITEM_TYPE_NORMAL;

        mValueType = valueType;
        mValue = value;
        mOn = on;
        mEventHandler = handler;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(ITEM_TYPE_NORMAL, R.layout.item_symptom_unit);
        return map;
    }

    @Override
    public void setupView(View view) {
        if (view == null) {
            return;
        }

        // Posting defers the handler call to a later turn of the view's message queue instead of
        // running it inside the click callback. A null handler makes clicks do nothing.
        view.setOnClickListener(v -> view.post(() -> {
            if (mEventHandler != null) {
                mEventHandler.onClick(SymptomItem.this);
            }
        }));

        ImageView iv = view.findViewById(R.id.item_iv_symptom);
        TextView tv = view.findViewById(R.id.item_tv_symptom);
        switch (mValueType) {
            case SYMPTOM:
                Symptoms.show(iv, tv, mValue, mOn);
                break;
            case MOOD:
                Mood.show(iv, tv, mValue, mOn);
                break;
            case QUANTITY:
                Quantity.show(iv, tv, mValue, mOn);
                break;
            case COLOR:
                PeriodColor.show(iv, tv, mValue, mOn);
                break;
            case MLR:
                Mlr.show(iv, tv, mValue, mOn);
                break;
            case ADD_SYMPTOM:
                tv.setText(view.getContext().getString(R.string.addrecord));
                iv.setImageResource(R.drawable.img_symp_add);
                break;
        }
    }

    void toggle() {
        mOn = ! mOn;
    }

    int getValue() {
        return mValue;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
