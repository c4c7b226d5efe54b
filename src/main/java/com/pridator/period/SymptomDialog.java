/*
 * Shows a dialog that edits one Record in place: mood, quantity, color, the Mlr flags and
 * switcher, the symptom bit set and a free-text note. showDialog passes the record and a change
 * handler to the new instance, and setupViews wires the close and note taps and fills each
 * SymptomGridView from the record. Every tap writes its new value straight into that Record and
 * passes the same object to EventHandler.onValueChanged, so the caller sees each change as it
 * happens, not only on dismiss. The quantity and color rows are hidden unless the day begins a
 * period or toggles its end, and the Mlr list shows only while isMLDay is set.
 */
package com.pridator.period;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.SImageSwitcher;

import java.util.ArrayList;
import java.util.List;

public class SymptomDialog extends SDialogBase {
    private static final String TAG = "SymptomDialog";
    private static final boolean DEBUG = BuildConfig.DEBUG & false;

    /**
     * Called after every edit with the dialog's Record, which is the object given to showDialog
     * and is already changed, so a handler reads the new values from it directly.
     */
    public interface EventHandler {
        void onValueChanged(Record record);
    }

    /**
     * Edited in place. While it is null, every update method except the color one returns at once
     * and leaves its views unfilled.
     */
    private Record mRecord;
    private EventHandler mEventHandler;

    /**
     * The record and handler are captured by the listener and set on the created instance in
     * onShowDialog; tag() returns TAG for the dialog.
     */
    public static void showDialog(SActivityBase parent, final Record record, final EventHandler handler) {
        showDialog(parent, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SymptomDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase instance) {
                SymptomDialog dialog = (SymptomDialog)instance;
                dialog.setRecord(record);
                dialog.setEventHandler(handler);
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_symptom;
    }

    /**
     * Each update reads the current mRecord, so the record has to be set before this runs or the
     * lists stay empty.
     */
    @Override
    protected void setupViews(final Dialog dialog) {
        dialog.findViewById(R.id.smp_dlg_sib_close).setOnClickListener(view -> {
            dismiss();
        });

        dialog.findViewById(R.id.smp_dlg_tv_note).setOnClickListener(view -> {
            writeNote(dialog);
        });

        updateMoodItems(dialog);
        updateQuantityItems(dialog);
        updateColorItems(dialog);
        updateMlrItems(dialog);
        updateSymptomItems(dialog);
        updateItemVisibility(dialog);
        updateNote(dialog);
    }

    /**
     * Builds one item per mood value from 0 to Mood.max()-1, so a list position equals its value.
     * A mood of -1, or any value outside that range, leaves selectIndex at -1 and nothing is
     * selected.
     */
    private void updateMoodItems(final Dialog dialog) {
        if (mRecord == null)
            return;

        List<SymptomGridView.ItemData> items = new ArrayList<>();
        int selectIndex = -1;
        for (int i = 0; i < Mood.max(); i++) {
            SymptomGridView.ItemData data = new SymptomGridView.ItemData(i);
            items.add(data);
            if (mRecord.mood == i)
                selectIndex = i;
        }

        SymptomGridView lv = dialog.findViewById(R.id.smp_dlg_slv_mood_list);
        if (lv != null) {
            lv.setValueType(SymptomGridView.ValueType.MOOD);
            lv.setData(items);
            lv.setSelected(selectIndex);
            lv.setItemClickCallback((index, item) -> {
                SymptomGridView.ItemData data = SymptomGridView.getData(item);
                if (data != null) {
                    int value = data.value;
                    // Tapping the chosen mood again clears it to -1, in line with the grid's
                    // clearable single selection; any other tap replaces it.
                    if (mRecord.mood == value)
                        mRecord.mood = -1;
                    else
                        mRecord.mood = value;
                    if (mEventHandler != null)
                        mEventHandler.onValueChanged(mRecord);
                }
            });
        }
    }

    /**
     * Uses the same scheme as the mood list: the position equals the quantity value and -1 means
     * none.
     */
    private void updateQuantityItems(final Dialog dialog) {
        if (mRecord == null)
            return;

        List<SymptomGridView.ItemData> items = new ArrayList<>();
        int selectIndex = -1;
        for (int i = 0; i < Quantity.max(); i++) {
            SymptomGridView.ItemData data = new SymptomGridView.ItemData(i);
            items.add(data);
            if (mRecord.quantity == i)
                selectIndex = i;
        }

        SymptomGridView lv = dialog.findViewById(R.id.smp_dlg_slv_quantity_list);
        if (lv != null) {
            lv.setValueType(SymptomGridView.ValueType.QUANTITY);
            lv.setData(items);
            lv.setSelected(selectIndex);
            lv.setItemClickCallback((index, item) -> {
                SymptomGridView.ItemData data = SymptomGridView.getData(item);
                if (data != null) {
                    int value = data.value;
                    if (mRecord.quantity == value)
                        mRecord.quantity = -1;
                    else
                        mRecord.quantity = value;
                    if (mEventHandler != null)
                        mEventHandler.onValueChanged(mRecord);
                }
            });
        }
    }

    /**
     * Color 0 means no color, so the list starts at value 1 and each item sits one position below
     * its value; for example, a stored color of 3 selects position 2. A null record counts as
     * color 0 and the list is still built.
     */
    private void updateColorItems(final Dialog dialog) {
        int color = (mRecord != null)? mRecord.color: 0;
        List<SymptomGridView.ItemData> items = new ArrayList<>();
        int selectIndex = -1;
        for (int i = 1; i < PeriodColor.max(); i++) {
            SymptomGridView.ItemData data = new SymptomGridView.ItemData(i);
            items.add(data);
            if (color == i)
                selectIndex = i - 1;
        }

        SymptomGridView lv = dialog.findViewById(R.id.smp_dlg_slv_color_list);
        if (lv != null) {
            lv.setValueType(SymptomGridView.ValueType.COLOR);
            lv.setData(items);
            lv.setSelected(selectIndex);
            lv.setItemClickCallback((index, item) -> {
                SymptomGridView.ItemData data = SymptomGridView.getData(item);
                if (data != null) {
                    int value = data.value;
                    // A second tap on the current color resets it to 0, the no-color value the
                    // list leaves out.
                    if (mRecord != null) {
                        if (mRecord.color == value)
                            mRecord.color = 0;
                        else
                            mRecord.color = value;
                    }
                    if (mEventHandler != null)
                        mEventHandler.onValueChanged(mRecord);
                }
            });
        }
    }

    /**
     * Position 0 is a separate item that is on when pragProt has no Mlr bit set. Positions 1 and
     * up map to bit position-1, so position 3 reads bit 2. The grid keeps no selection for MLR
     * (selectMax is 0), so each cell's state lives in ItemData.on.
     */
    private void updateMlrItems(final Dialog dialog) {
        if (mRecord == null)
            return;

        List<SymptomGridView.ItemData> items = new ArrayList<>();
        SymptomGridView.ItemData data = new SymptomGridView.ItemData(0);
        data.setOn(Record.chkMlrIsZero(mRecord.pragProt));
        items.add(data);
        for (int i = 1; i < Mlr.max(); i++) {
            data = new SymptomGridView.ItemData(i);
            data.setOn(Record.chkMlrBit(mRecord.pragProt, i - 1));
            items.add(data);
        }

        SymptomGridView lv = dialog.findViewById(R.id.smp_dlg_slv_mlr_list);
        if (lv != null) {
            lv.setValueType(SymptomGridView.ValueType.MLR);
            lv.setData(items);
            lv.setItemClickCallback((index, item) -> {
                SymptomGridView.ItemData it = SymptomGridView.getData(item);
                if (it != null) {
                    // Position 0 clears every bit. Any other position flips its own bit, which
                    // also turns item 0 off once a bit is set. The method then calls itself to
                    // rebuild the items, because the drawn on-states come from ItemData.on, which
                    // is only set while building.
                    if (index == 0)
                        mRecord.pragProt = 0;
                    else
                        mRecord.pragProt = Record.toggleMlrBit(mRecord.pragProt, index - 1);
                    updateMlrItems(dialog);
                    if (mEventHandler != null)
                        mEventHandler.onValueChanged(mRecord);
                }
            });
        }

        SImageSwitcher isw = dialog.findViewById(R.id.smp_dlg_sis_ml);
        if (isw != null) {
            if (mRecord.isMLDay)
                isw.setToSideB();
            else
                isw.setToSideA();
            // The listener is told whether side A shows, so side B sets isMLDay, matching
            // setToSideB when isMLDay is true above.
            isw.setOnSideChangedListener(sideA -> {
                mRecord.isMLDay = !sideA;
                if (mEventHandler != null)
                    mEventHandler.onValueChanged(mRecord);
                // isMLDay decides whether the Mlr list is shown, so visibility is worked out again
                // after each switch.
                updateItemVisibility(dialog);
            });
        }
    }

    /**
     * Symptoms are stored as bits in mRecord.symptom, so several positions can be selected at
     * once; Symptoms.chk maps each list position to its bit.
     */
    private void updateSymptomItems(final Dialog dialog) {
        if (mRecord == null)
            return;

        List<SymptomGridView.ItemData> items = new ArrayList<>();
        List<Integer> selectIndices = new ArrayList<>();
        for (int i = 0; i < Symptoms.max(); i++) {
            SymptomGridView.ItemData data = new SymptomGridView.ItemData(i);
            items.add(data);
            if (Symptoms.chk(mRecord.symptom, i))
                selectIndices.add(i);
        }

        SymptomGridView lv = dialog.findViewById(R.id.smp_dlg_slv_symptoms_list);
        if (lv != null) {
            lv.setValueType(SymptomGridView.ValueType.SYMPTOM);
            lv.setData(items);
            lv.setSelected(selectIndices);
            lv.setItemClickCallback((index, item) -> {
                SymptomGridView.ItemData data = SymptomGridView.getData(item);
                if (data != null) {
                    // Flips only the tapped symptom's bit and leaves the others as they are.
                    mRecord.symptom = Symptoms.toggle(mRecord.symptom, data.value);
                    if (mEventHandler != null)
                        mEventHandler.onValueChanged(mRecord);
                }
            });
        }
    }

    /**
     * The quantity and color rows, header and list alike, show only when the record begins a
     * period or DataController reports that its day toggles the period end. The Mlr list follows
     * isMLDay alone.
     */
    private void updateItemVisibility(final Dialog dialog) {
        if (mRecord == null)
            return;

        DataController daCtrl = DataController.major(getContext());
        boolean toggleEnd = daCtrl.isDayToTogglePeriodEnd(mRecord.depoch);

        boolean visible = true;
        if (!mRecord.isPeriodBegin() && !toggleEnd)
            visible = false;

        View lay = dialog.findViewById(R.id.smp_dlg_lay_quantity);
        if (lay != null)
            lay.setVisibility(visible? View.VISIBLE: View.GONE);
        SymptomGridView lv = dialog.findViewById(R.id.smp_dlg_slv_quantity_list);
        if (lv != null)
            lv.setVisibility(visible? View.VISIBLE: View.GONE);

        lay = dialog.findViewById(R.id.smp_dlg_lay_color);
        if (lay != null)
            lay.setVisibility(visible? View.VISIBLE: View.GONE);
        lv = dialog.findViewById(R.id.smp_dlg_slv_color_list);
        if (lv != null)
            lv.setVisibility(visible? View.VISIBLE: View.GONE);

        lv = dialog.findViewById(R.id.smp_dlg_slv_mlr_list);
        if (lv != null)
            lv.setVisibility(mRecord.isMLDay? View.VISIBLE: View.GONE);
    }

    /**
     * A null or empty note is replaced on screen by the hint text; the record itself keeps the
     * empty value.
     */
    private void updateNote(final Dialog dialog) {
        if (mRecord == null)
            return;

        TextView tv = dialog.findViewById(R.id.smp_dlg_tv_note);
        String note = mRecord.note;
        if ((note == null) || note.isEmpty())
            note = dialog.getContext().getString(R.string.note_hint);
        tv.setText(note);
    }

    /**
     * Opens the text input screen filled with the current note and limited to NOTE_MAX_LENGTH.
     * Only an OK result that carries data replaces the note, tells the handler and redraws the
     * row, so cancelling leaves the record unchanged.
     */
    private void writeNote(final Dialog dialog) {
        if (mRecord == null)
            return;

        STextInputActivity.startActivityForResult(this,
                getString(R.string.note), mRecord.note, getString(R.string.note_hint),
                DataController.NOTE_MAX_LENGTH, (resultCode, data) -> {
                    if ((resultCode == SActivityBase.RESULT_CODE_OK) && (data != null)) {
                        mRecord.note = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                        if (mEventHandler != null)
                            mEventHandler.onValueChanged(mRecord);
                        updateNote(dialog);
                    }
                });
    }

    private void setRecord(Record record) {
        mRecord = record;
    }

    private void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }
}
