/*
 * Data of one calendar day: its day number, a computed status, a begin or end mark, the isMLDay
 * flag with pragProt bits, a note, mood, quantity, color and symptom bits, saved as JSON through
 * Gson. status picks the colors the calendar draws. The type and pragProt helpers keep those
 * fields in their allowed encodings. isEmpty and hasNoEvent tell callers whether a day holds user
 * data, and hasNoEvent also asks DataController whether the day's end mark can be toggled.
 */
package com.pridator.period;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.platform.SRecord;

public class Record extends SRecord {
    private static final String TAG = "Record";
    private static final boolean DEBUG = false;

    /**
     * Values of status; the color getters below switch on them.
     */
    static final int STATE_NA = 0;
    static final int STATE_PERIOD_START = 1;
    static final int STATE_PERIOD = 2;
    static final int STATE_PREDICT = 3;
    static final int STATE_SAFETY_ZONE = 4;
    static final int STATE_DANGER_ZONE = 5;
    static final int STATE_EGG_DAY = 6;
    static final int STATE_EXTENDED = 7;

    /**
     * Values of type; a day carries at most one mark, begin or end.
     */
    private static final int TYPE_PERIOD_DEFAULT = 0x00;
    private static final int TYPE_PERIOD_BEGIN = 0x01;
    private static final int TYPE_PERIOD_END = 0x02;

    /**
     * pragProt holds either an older single value from 1 to 4 in the low nibble, or a bit set
     * starting at bit 4. toMlrBits() turns the older values into bits.
     */
    private static final int MLR_OLD_VAL_MASK = 0x0F;
    private static final int MLR_UNSAFE = 1;
    private static final int MLR_SAFE = 2;
    private static final int MLR_PILL = 3;
    private static final int MLR_OTHER = 4;

    /**
     * The bit set starts at bit 4, above the older value's nibble: 0x10 safe, 0x20 pill, 0x40
     * other; MLR_UNSAFE has no bit.
     */
    private static final int MLR_BIT_0 = (1 << 4);
    private static final int MLR_BIT_SAFE = MLR_BIT_0;
    private static final int MLR_BIT_PILL = (1 << 5);
    private static final int MLR_BIT_OTHER = (1 << 6);
    /**
     * Number of bits after MLR_BIT_0; valid indexes for the bit helpers are 0 to 2.
     */
    static final int MLR_BIT_MAX = 3;

    int depoch;
    /**
     * Calendar state, one of the STATE_ constants; the color getters read it.
     */
    int status;

    int type;
    boolean isMLDay;
    int pragProt;
    String note;
    /**
     * mood and quantity use -1 for unset and color uses 0; symptom is a bit set read through
     * Symptoms.
     */
    int mood;
    int quantity;
    int color;
    long symptom;

    Record(int depoch) {
        STimestamp.depNull();
        this.depoch = depoch;
        type = TYPE_PERIOD_DEFAULT;
        isMLDay = false;
        pragProt = 0;
        note = "";
        mood = -1;
        quantity = -1;
        color = 0;
        symptom = 0;
    }

    /**
     * Copies every field, status included; note refers to the same String.
     */
    Record(Record record) {
        super(record);
        depoch = STimestamp.depNull();
        depoch = record.depoch;
        type = record.type;
        isMLDay = record.isMLDay;
        pragProt = record.pragProt;
        note = record.note;
        mood = record.mood;
        quantity = record.quantity;
        color = record.color;
        symptom = record.symptom;
        status = record.status;
    }

    @Override
    public Record decode(String s) {
        Gson gson = new Gson();
        return gson.fromJson(s, Record.class);

    }

    @Override
    public String encode() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    boolean isPeriodBegin() {
        return type == TYPE_PERIOD_BEGIN;
    }

    /**
     * Sets the begin mark, replacing an end mark, or, when it is already set, removes it and also
     * clears quantity and color.
     */
    void togglePeriodBegin() {
        if (type != TYPE_PERIOD_BEGIN) {
            type = TYPE_PERIOD_BEGIN;
            return;
        }

        if (isPeriodBegin()) {
            type = TYPE_PERIOD_DEFAULT;
            quantity = -1;
            color = 0;
        }
    }

    /**
     * true sets the begin mark; false clears only a begin mark, leaves an end mark alone, and
     * unlike toggling keeps quantity and color.
     */
    void setPeriodBegin(boolean b) {
        if (b) {
            type = TYPE_PERIOD_BEGIN;
            return;
        }

        if (isPeriodBegin()) {
            type = TYPE_PERIOD_DEFAULT;
        }
    }

    boolean isPeriodEnd() {
        return type == TYPE_PERIOD_END;
    }

    /**
     * Works like togglePeriodBegin for the end mark, but unmarking keeps quantity and color.
     */
    void togglePeriodEnd() {
        if (type != TYPE_PERIOD_END) {
            type = TYPE_PERIOD_END;
            return;
        }

        if (isPeriodEnd()) {
            type = TYPE_PERIOD_DEFAULT;
        }
    }

    /**
     * Only clears an end mark; it never sets one.
     */
    void setPeriodEnd() {
        if (isPeriodEnd()) {
            type = TYPE_PERIOD_DEFAULT;
        }
    }

    /**
     * Any value other than the two marks becomes TYPE_PERIOD_DEFAULT, so type stays one of three
     * known values.
     */
    void setType(int t) {
        switch (t) {
            case TYPE_PERIOD_BEGIN:
                type = TYPE_PERIOD_BEGIN;
                break;
            case TYPE_PERIOD_END:
                type = TYPE_PERIOD_END;
                break;
            default:
                type = TYPE_PERIOD_DEFAULT;
                break;
        }
    }

    /**
     * True only when nothing is set: no marks, no isMLDay, empty note, no symptoms, mood and
     * quantity unset and color 0 or below; note must be non-null.
     */
    boolean isEmpty() {
        return !isMLDay
                && !isPeriodBegin()
                && !isPeriodEnd()
                && quantity <= 0
                && color <= 0
                && note.isEmpty()
                && Symptoms.isEmpty(symptom)
                && mood < 0
                && quantity < 0;
    }

    /**
     * Color counts only on a begin day or a day whose end mark can be toggled; on any other day a
     * stored color is treated as empty.
     */
    boolean colorIsEmpty(DataController dc) {
        boolean isPeriodEndDay = dc.isDayToTogglePeriodEnd(depoch);
        if (isPeriodBegin() || isPeriodEndDay) {
            return color == 0;
        }
        return true;
    }

    /**
     * Unlike isEmpty, it ignores the begin and end marks, so a day with only a begin mark is not
     * empty but has no event.
     */
    boolean hasNoEvent(DataController dc) {
        return !isMLDay
                && note.isEmpty()
                && Symptoms.isEmpty(symptom)
                && mood < 0
                && quantity < 0
                && colorIsEmpty(dc);
    }

    /**
     * colorFg on period and egg days, colorSymptom on every other day.
     */
    int getCalDot(Context context) {
        switch (status) {
            case Record.STATE_PERIOD_START:
            case Record.STATE_PERIOD:
            case Record.STATE_EGG_DAY:
                return ContextCompat.getColor(context, R.color.colorFg);
            default:
                return ContextCompat.getColor(context, R.color.colorSymptom);
        }
    }

    int getDotColor(Context context) {
        switch (status) {
            case Record.STATE_PERIOD_START:
            case Record.STATE_PERIOD:
            case Record.STATE_EGG_DAY:
                return ContextCompat.getColor(context, R.color.colorFg);
            default:
                return ContextCompat.getColor(context, R.color.colorSymptom);
        }
    }

    /**
     * Fill for the calendar cell, with 0 meaning none; predicted days get colorFg here and a
     * colorPeriod outline from getStrokeColor.
     */
    int getCalBg(Context context) {
        switch (status) {
            case Record.STATE_PERIOD_START:
            case Record.STATE_PERIOD:
                return ContextCompat.getColor(context, R.color.colorPeriod);
            case Record.STATE_PREDICT:
                return ContextCompat.getColor(context, R.color.colorFg);
            case Record.STATE_EGG_DAY:
                return ContextCompat.getColor(context, R.color.colorEggDay);
            default:
                return 0;
        }
    }

    int getStrokeColor(Context context) {
        switch (status) {
            case Record.STATE_PREDICT:
                return ContextCompat.getColor(context, R.color.colorPeriod);
            default:
                return 0;
        }
    }

    /**
     * Like getCalBg, except that danger-zone days are also filled with colorFg.
     */
    int getBgColor(Context context) {
        switch (status) {
            case Record.STATE_PERIOD_START:
            case Record.STATE_PERIOD:
                return ContextCompat.getColor(context, R.color.colorPeriod);
            case Record.STATE_PREDICT:
            case Record.STATE_DANGER_ZONE:
                return ContextCompat.getColor(context, R.color.colorFg);
            case Record.STATE_EGG_DAY:
                return ContextCompat.getColor(context, R.color.colorEggDay);
            default:
                return 0;
        }
    }

    /**
     * Period and egg days use the front text color and danger-zone days their own; other days use
     * the dim or normal color depending on transparent.
     */
    int getTextColor(Context context, boolean transparent) {
        switch (status) {
            case Record.STATE_PERIOD_START:
            case Record.STATE_PERIOD:
            case Record.STATE_EGG_DAY:
                return ContextCompat.getColor(context, R.color.colorTextCalFront);
            case Record.STATE_DANGER_ZONE:
                return ContextCompat.getColor(context, R.color.colorTextCalEggDays);
            default:
                return ContextCompat.getColor(context, transparent ? R.color.colorTextCalDim : R.color.colorTextCalBack);
        }
    }

    String getDateString() {
        return STimestamp.getDepochDateString(depoch, true);
    }

    /**
     * Converts older values first, so the result is always in bit form: toggleMlrBit(2, 1) starts
     * from 0x10, finds 0x20 clear and returns 0x30.
     */
    static int toggleMlrBit(int pp, int idx) {
        int v = toMlrBits(pp);
        if ((v & (MLR_BIT_0 << idx)) == 0) {
            return v | (MLR_BIT_0 << idx);
        } else {
            return v & ~(MLR_BIT_0 << idx);
        }
    }

    static boolean chkMlrBit(int pp, int idx) {
        return (toMlrBits(pp) & (MLR_BIT_0 << idx)) != 0;
    }

    /**
     * True when no bit is set; the older MLR_UNSAFE value 1 also counts as zero because it maps to
     * no bit.
     */
    static boolean chkMlrIsZero(int pp) {
        return toMlrBits(pp) == 0;
    }

    /**
     * Examples: 3 becomes 0x20; 0x50 has an empty low nibble and is returned unchanged; 1, or any
     * other value with low-nibble bits such as 0x12, gives 0.
     */
    private static int toMlrBits(int pp) {
        if (pp == MLR_SAFE) {
            return MLR_BIT_SAFE;
        } else if (pp == MLR_PILL) {
            return MLR_BIT_PILL;
        } else if (pp == MLR_OTHER) {
            return MLR_BIT_OTHER;
        } else {
            return ((pp & MLR_OLD_VAL_MASK) != 0) ? 0 : pp;
        }
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
