/*
 * Displays a five-column grid of symptom-style cells whose selection rules and drawing depend on a
 * ValueType chosen by the owner. selectMax reads that type to allow many, one or no selections.
 * itemViewOnUpdate switches on it to pick which helper (Symptoms, Mood, Quantity, PeriodColor or
 * Mlr) fills each cell's icon and label, so setValueType is needed before cells draw. Each item
 * carries an ItemData whose value is passed to that helper; for MLR the cell's on-state comes from
 * ItemData.on instead of the list's selection.
 */
package com.pridator.period;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.list.SListView;

public class SymptomGridView extends SListView {
    private static final String TAG = "SymptomGridView";
    private static final boolean DEBUG = BuildConfig.DEBUG & false;

    enum ValueType {
        SHOW_ONLY,      //can't be clicked to select
        DEFAULT,        //select type bases on class select type
        SYMPTOM,        //multiple selection, e.g. symptoms
        MOOD,           //single and can un-select, e.g. mood
        QUANTITY,       //single and can un-select, e.g. quantity level
        COLOR,          //single and can un-select, e.g. period color
        MLR,            //no list selection, shown state comes from item data, e.g. Mlr
        ADD_SYMPTOM
    }

    /**
     * Holds the data for one cell: value is the index passed to the drawing helper, type is read
     * only in SHOW_ONLY mode, and on is read only in MLR mode.
     */
    static public class ItemData {
        final ValueType type;
        final int value;
        boolean on;

        public ItemData(int _value) {
            type = ValueType.DEFAULT;
            value = _value;
        }

        public ItemData(ValueType _type, int _value) {
            type = _type;
            value = _value;
        }

        public void setOn(boolean _on) {
            on = _on;
        }
    }

    /**
     * Set by the owner through setValueType; it decides the selection limit and the drawing of
     * every cell.
     */
    private ValueType mValueType;

    public SymptomGridView(Context context) {
        this(context, null);
    }

    public SymptomGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SymptomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void init() {
        log("init");

        setDefaultItemType(R.layout.item_symptom_unit);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    @Override
    public int gridNum() {
        return 5;
    }

    /**
     * The SYMPTOM type allows any number of selections, SHOW_ONLY and MLR allow none, and every
     * other type, DEFAULT included, allows one.
     */
    @Override
    public int selectMax() {
        if (mValueType == ValueType.SYMPTOM)
            return Integer.MAX_VALUE;
        else if ((mValueType == ValueType.SHOW_ONLY) || (mValueType == ValueType.MLR))
            return 0;
        return 1;   //default to 1
    }

    @Override
    public boolean singleSelCanClear() {
        // A single selection may be cleared by tapping it again, as the dialog's toggle clears it.
        return true;
    }

    /**
     * In SHOW_ONLY mode each cell draws by its own ItemData.type and is always on. Otherwise the
     * grid's type is used, with on taken from ItemData.on for MLR and from the item's selection
     * for the rest. A type of DEFAULT or SHOW_ONLY matches no case, so that cell is left as it is.
     */
    @Override
    public void itemViewOnUpdate(View convertView, Item item, String itemType) {
        log("itemViewOnUpdate");

        if (convertView == null)
            return;

        ImageView iv = convertView.findViewById(R.id.item_iv_symptom);
        TextView tv = convertView.findViewById(R.id.item_tv_symptom);

        boolean selected;
        ItemData data;
        if (item != null) {
            data = getData(item);
            selected = item.isSelected();
        } else {
            selected = false;
            data = null;
        }
        if (data == null)
            return;

        ValueType showType;
        boolean on;

        if (mValueType == ValueType.SHOW_ONLY) {
            showType = data.type;
            on = true;
        } else {
            showType = mValueType;
            if (showType == ValueType.MLR)
                on = data.on;
            else
                on = selected;
        }

        Context context = convertView.getContext();
        switch (showType) {
            case SYMPTOM:
                Symptoms.show(iv, tv, data.value, on);
                break;
            case MOOD:
                Mood.show(iv, tv, data.value, on);
                break;
            case QUANTITY:
                Quantity.show(iv, tv, data.value, on);
                break;
            case COLOR:
                PeriodColor.show(iv, tv, data.value, on);
                break;
            case MLR:
                Mlr.show(iv, tv, data.value, on);
                break;
            case ADD_SYMPTOM:
                String txt = context.getString(R.string.addrecord);
                if (tv != null)
                    tv.setText(txt);
                if (iv != null)
                    iv.setImageResource(R.drawable.img_symp_add);
                break;
        }
    }

    void setValueType(ValueType type) {
        mValueType = type;
    }

    /**
     * Returns the ItemData attached to an item, or null for a null item.
     */
    static ItemData getData(Item item) {
        if (item == null)
            return null;
        return item.getData(ItemData.class);
    }
}
