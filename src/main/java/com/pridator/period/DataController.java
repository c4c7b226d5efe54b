/*
 * Keeps the user's day records in a "records" table and in an in-memory map keyed by day number
 * (depoch), and derives each day's status from the period-begin and period-end marks on those
 * records: recorded period, predicted period, fertile window, ovulation day or safe zone. loadAll
 * fills mRecordList in ascending day order, and every save goes through doSaveRecord, which
 * updates the table and the map together. updateInfoData turns the statuses of the current month
 * into indicator segments and the text for today's pad. getCalendarRecord caches month-sized
 * copies in mCalendarRecords, which callers trim with updateAtPeriodChanged or
 * clearCalendarRecords after period marks change. updateStatData derives cycle and duration
 * history, and makeNotifyItems schedules three reminders from the latest recorded period begin.
 */
package com.pridator.period;

import android.content.Context;
import android.util.SparseArray;

import com.velsadex.slib.android.SShare;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.platform.SDCBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Single shared instance obtained through major. query, initDb, fixEpochData and the mapGet
 * helpers are called here without being defined, so they come from SDCBase.
 */
public class DataController extends SDCBase {
    @SuppressWarnings("PointlessBooleanExpression")
    private static final boolean DEBUG = BuildConfig.DEBUG & false;
    private static final String TAG = "DataController";

    private static final String TBL_RECORDS = "records";

    /**
     * Created by the first call to major; later calls return it whatever context they pass.
     */
    private static DataController sInstance;

    /**
     * Set to false while loadAll rebuilds the map and to true when it finishes; updateInfoData
     * does nothing until it is true.
     */
    private boolean mIsDataReady = false;
    /**
     * SparseArray keeps its keys sorted, so keyAt(0..size-1) runs in day order; getPeriodBegin,
     * getPeriodEnd, isDayToTogglePeriodEnd and removeCalendarRecords all depend on that ordering.
     */
    private final SparseArray<Record> mRecordList = new SparseArray<>();
    /**
     * Calendar cell cache keyed by day. It holds copies made by getMonthRecords, or live records
     * put by updateCalCellRecord, each with status filled in.
     */
    private final SparseArray<Record> mCalendarRecords = new SparseArray<>();
    /**
     * Indicator segments keyed by their first day's index within the current month (0 = first of
     * month). Consecutive days with the same drawn status share one Info whose length counts them.
     */
    private final SparseArray<IndicatorView.Info> mInfoList = new SparseArray<>();
    /**
     * Ovulation markers keyed by month-day index, each with length -1, kept apart from the
     * segments they sit inside.
     */
    private final SparseArray<IndicatorView.Info> mOvulationList = new SparseArray<>();
    private final IndicatorView.PadInfo mPadInfo = new IndicatorView.PadInfo();

    /**
     * -1 means no averages yet: there are no records, or fewer than two period begins on or before
     * today.
     */
    private float mAvgCycle = -1;
    private float mAvgDuration = -1;
    /**
     * Parallel lists: the same index in all three describes the same past period, with the oldest
     * first.
     */
    private final List<Integer> mStatDepochList = new ArrayList<>();
    private final List<Float> mStatCycleList = new ArrayList<>();
    private final List<Float> mStatDurationList = new ArrayList<>();

    //@formatter:off
    private static final int OVL_DAY_IN_CYCLE = 14; //ovulation day, counted back from the end of the cycle

    static final int NOTE_MAX_LENGTH = 90;

    /**
     * Both are counted back from the end of the cycle in getStatus. With a 28-day cycle the
     * fertile window covers days 28-1-19 = 8 through 28-1-10 = 17 after the begin, and the
     * ovulation day is 28-1-14 = 13.
     */
    private static final int FIRST_DAY_IN_FER_WINDOW = 19;
    private static final int LAST_DAY_IN_FER_WINDOW = 10;
    //@formatter:on


    private static final int NOTIFY_TIME_CLOCK = 9 * 60 + 30; //notify at 09:30
    private static final int NOTIFY_TIME_BEFORE = 20 * 60; //notify x mins before


    /**
     * Column additions grouped in two sets, prag_prot/color and cre_at/upd_at. DB_INFO's full
     * schema already declares both sets, next to schema version 3.
     */
    private static final IndexEntry[] INDEX_ENTRY_LIST = {};
    private static final TableEntry[][] TABLE_ENTRY_INCREASE_LIST = {
            {
                    new TableEntry(TBL_RECORDS, "prag_prot int(8) NOT NULL DEFAULT 0"),
                    new TableEntry(TBL_RECORDS, "color int(8) NOT NULL DEFAULT 0")
            },
            {
                    new TableEntry(TBL_RECORDS, "cre_at BIGINT NULL"),
                    new TableEntry(TBL_RECORDS, "upd_at BIGINT NULL"),
            }
    };
    private static final IndexEntry[][] INDEX_ENTRY_INCREASE_LIST = {};

    /**
     * Instance field rather than static because it calls the overridable DB_VER_NUM(). The old int
     * columns created_at/updated_at remain beside the BIGINT cre_at/upd_at, and doPrepareData
     * copies from the former into the latter.
     */
    private final DbInfo DB_INFO = new DbInfo("slf.mperiod", DB_VER_NUM(),
    new TableEntry[] {
            new TableEntry(TBL_RECORDS,
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +     //idx 0
                            "usr_id int(11) NOT NULL DEFAULT 0, " +
                            "depoch int(11) NOT NULL, " +           //idx 2
                            "type int(8) NOT NULL, " +
                            "made_love boolean NOT NULL, " +        //idx 4
                            "prag_prot int(8) NOT NULL DEFAULT 0, "+
                            "mood int(8) NOT NULL, " +              //idx 6
                            "quantity int(8) NOT NULL, " +
                            "color int(8) NOT NULL DEFAULT 0, "+
                            "symptom BIGINT NOT NULL, " +           //idx 9
                            "note varchar(220) NULL," +             //idx 10
                            "flag varchar(3) NULL DEFAULT ` `, "+   //idx 11
                            "cre_at BIGINT NULL,"+
                            "upd_at BIGINT NULL,"+
                            "created_at int(11) NOT NULL,"+
                            "updated_at int(11) NOT NULL")
    }, INDEX_ENTRY_LIST, TABLE_ENTRY_INCREASE_LIST, INDEX_ENTRY_INCREASE_LIST);

    /**
     * With a null context initDb is skipped, yet major still caches and returns the instance.
     */
    private DataController(Context context) {
        log("new data controller");
        if (context == null) return;
        initDb(context);
    }

    static DataController major(Context context) {
        if (sInstance == null)
            sInstance = new DataController(context);
        return sInstance;
    }

    @Override
    public DbInfo getDbInfo() {
        return DB_INFO;
    }

    @Override
    public int DB_VER_NUM() {
        return 3;
    }

    @Override
    public final String[] TABLE_NAMES() {
        return new String[] {
                TBL_RECORDS
        };
    }

    /**
     * fixEpochData must run before loadAll so that the cre_at/upd_at values read into the records
     * are the converted ones.
     */
    @Override
    public void doPrepareData(SDbQuery query) {
        List<String> timeOldFieldList = new ArrayList<>();
        timeOldFieldList.add("created_at");
        timeOldFieldList.add("updated_at");
        List<String> timeNewFieldList = new ArrayList<>();
        timeNewFieldList.add("cre_at");
        timeNewFieldList.add("upd_at");
        fixEpochData(query, TBL_RECORDS, timeOldFieldList, timeNewFieldList);
        loadAll(query);
    }

    @Override
    public int getPrepareDataCount(SDbQuery query) {
        List<String> timeFieldList = new ArrayList<>();
        timeFieldList.add("cre_at");
        timeFieldList.add("upd_at");
        return getFixEpochDataCount(query, TBL_RECORDS, timeFieldList) + countAll(query);
    }

    private int countAll(SDbQuery query) {
        if (query == null) return 0;
        return query.table(TBL_RECORDS).count("id");
    }

    //==============================================================================================
    // record
    //==============================================================================================

    private void loadAll(SDbQuery query) {
        // With no query the flag and the map stay as they were.
        if (query == null) return;

        mIsDataReady = false;
        // Rows arrive in ascending day order. If two rows share a depoch they reuse the same
        // Record, so the later row's fields overwrite the earlier ones.
        List<HashMap<String, String>> list =
                query.table(TBL_RECORDS).orderBy("depoch", "asc").get();

        mRecordList.clear();
        if (list != null) {
            for (HashMap<String, String> item : list) {
                if (item == null) continue;
                int d = mapGetDepoch(item, "depoch");
                // Rows whose day is the null marker are skipped and never appear in the map.
                if (STimestamp.isDepNull(d)) continue;
                Record record = mRecordList.get(d);
                if (record == null) {
                    record = new Record(d);
                    mRecordList.put(d, record);
                }
                record.depoch = d;
                record.setType(mapGetInt(item, "type"));
                record.isMLDay = mapGetBool(item, "made_love");
                record.pragProt = mapGetInt(item, "prag_prot");
                record.mood = mapGetInt(item, "mood");
                record.quantity = mapGetInt(item, "quantity");
                record.color = mapGetInt(item, "color");
                // Long.parseLong throws NumberFormatException on non-numeric text. That aborts the
                // loop with mIsDataReady still false and the map only partly filled.
                record.symptom = Long.parseLong(mapGet(item, "symptom"));
                record.note = mapGet(item, "note");
                record.createdAt = mapGetTime(item, "cre_at");
                record.updatedAt = mapGetTime(item, "upd_at");
                log("mRecordList.size() " + mRecordList.size());
                log("list.size() " + list.size());
            }
        }

        // Cached calendar copies were built from the old map, so they are dropped and rebuilt on
        // the next getCalendarRecord.
        mCalendarRecords.clear(); //clear to fully reload
        mIsDataReady = true;
    }

    Record getRecord(int d) {
        // A null day means today. The result is null when that day has no record.
        if (STimestamp.isDepNull(d)) d = STimestamp.getDepoch();
        return mRecordList.get(d);
    }

    /**
     * Turns the record into a column-to-text map for insert or update. A null record gives an
     * empty map.
     */
    private HashMap<String, String> makeRecordItem(Record record) {
        HashMap<String, String> listItem = new HashMap<>();
        if (record == null) return listItem;

        listItem.put("depoch", record.depoch + "");
        listItem.put("type", record.type + "");
        listItem.put("made_love", record.isMLDay + "");
        listItem.put("prag_prot", record.pragProt + "");
        listItem.put("mood", record.mood + "");
        listItem.put("quantity", record.quantity + "");
        listItem.put("color", record.color + "");
        listItem.put("symptom", record.symptom + "");
        listItem.put("note", record.note);
        listItem.put("cre_at", record.createdAt + "");
        listItem.put("upd_at", record.updatedAt + "");
        // The old int time columns are NOT NULL with no default, so every insert and update writes
        // 0 to them. Only cre_at/upd_at carry the real times.
        listItem.put("created_at", 0 + "");
        listItem.put("updated_at", 0 + "");

        return listItem;
    }

    private void addRecord(SDbQuery query, Record record) {
        if (query == null || record == null) return;
        HashMap<String, String> listItem = makeRecordItem(record);
        query.table(TBL_RECORDS).insert(listItem);
        // The map keeps the caller's object, so later edits to that object show in the map without
        // another save.
        mRecordList.put(record.depoch, record);
    }

    private void editRecord(SDbQuery query, Record record) {
        if (query == null || record == null) return;
        HashMap<String, String> listItem = makeRecordItem(record);
        // Rows are matched by day, not by id, so every row with that depoch receives the same
        // values.
        query.table(TBL_RECORDS).where("depoch", "=", record.depoch + "").update(listItem);
        mRecordList.delete(record.depoch);
        mRecordList.put(record.depoch, record);
    }

    private void removeRecord(SDbQuery query, Record record) {
        if (query == null || record == null) return;
        query.table(TBL_RECORDS).where("depoch", "=", record.depoch + "").delete();
        mRecordList.delete(record.depoch);
    }

    /**
     * A null record returns without calling the callback. Otherwise onDone runs after the query
     * step, and any error passed to the completion lambda is ignored.
     */
    void saveRecord(Record record, ActionCallback callback) {
        if (record == null) return;
        query(query -> {
            doSaveRecord(query, record);
            return null;
        }, (result, error) -> {
            if (callback != null) callback.onDone();
        });
    }

    private void doSaveRecord(SDbQuery query, Record record) {
        if (query == null || record == null) return;
        // A record with nothing set is deleted instead of stored, so clearing every field of a day
        // removes its row.
        if (record.isEmpty()) {
            log("record.isEmpty() " + record.isEmpty());
            removeRecord(query, record);
        } else {
            // Whether to insert or update is decided by the map, not the table, so the map must be
            // loaded first or rows are inserted twice.
            if (mRecordList.get(record.depoch) != null) {
                log("editRecord(record) " + record.depoch);
                editRecord(query, record);
            } else {
                log("addRecord(record) " + record.depoch);
                addRecord(query, record);
            }
        }
    }

    //==============================================================================================
    // main activity info
    //==============================================================================================

    void updateInfoData(Context context) {
        if (context == null) return;
        if (!mIsDataReady) return;

        int today = STimestamp.getDepoch();

        int monthBegin = STimestamp.getMonthBeginDepoch(today);
        // Adding 31 to the month's first day lands in the next month, so the difference is this
        // month's length (30 for a 30-day month), and curDay is today's 0-based index in it.
        int monthEnd = STimestamp.getMonthBeginDepoch(monthBegin + 31);
        mPadInfo.maxDays = monthEnd - monthBegin;
        mPadInfo.curDay = today - monthBegin;

        mInfoList.clear();
        mOvulationList.clear();

        // With no period begin on or before today the loop is skipped, mInfoList stays empty and
        // the placeholder at the end fills the pad.
        int begin = getPeriodBegin(today);
        if (!STimestamp.isDepNull(begin)) {
            int periodCycle = Configs.getPeriodCycle();
            int periodDuration = Configs.getPeriodDuration();
            // Latest projected cycle start not after today. Example: begin 100, cycle 28, today
            // 150 gives 128.
            int todayBegin = getTodayBegin(begin, today, periodCycle);
            int info_status = -1;
            int info_start = -1;
            IndicatorView.Info info = null;
            // Run-length pass over the month. info_status holds the previous day's drawn status
            // and info_start the index of the open segment, or -1 when none is open.
            for (int i = 0; i < mPadInfo.maxDays; i++) {
                int curDep = monthBegin + i;
                int status = getRecordStatus(curDep);
                boolean isOvulationDay = false;

                boolean isFutureData = false;
                // Ovulation is folded into the fertile window, and predicted and first-day
                // statuses into period, so each forms a single continuous segment. The flags keep
                // what the day originally was.
                if (status == Record.STATE_EGG_DAY) {
                    // ovulation day, shown as part of the fertile window
                    isOvulationDay = true;
                    status = Record.STATE_DANGER_ZONE;
                } else if (status == Record.STATE_PREDICT) {
                    // predicted period
                    isFutureData = true;
                    status = Record.STATE_PERIOD;
                } else if (status == Record.STATE_PERIOD_START) {
                    // first day of a recorded period
                    status = Record.STATE_PERIOD;
                }
                // A status change closes the open segment before this day's case can open a new
                // one.
                if (info_status != status && info_start >= 0) {
                    mInfoList.put(info_start, info);
                    info_start = -1;
                }
                switch (status) {
                    case Record.STATE_DANGER_ZONE: // fertile window
                        if (info_start < 0) {
                            info_start = i;
                            info = new IndicatorView.Info();
                        }
                        info.length++;
                        info.title = context.getString(R.string.st_dzone);
                        // The marker sits at the day's index inside the fertile segment and does
                        // not break it.
                        if (isOvulationDay) {
                            IndicatorView.Info ovl = new IndicatorView.Info();
                            ovl.length = -1;
                            ovl.showDate = true;
                            mOvulationList.put(i, ovl);
                        }
                        break;
                    case Record.STATE_PERIOD: // period
                        if (info_start < 0) {
                            info_start = i;
                            info = new IndicatorView.Info();
                        }
                        info.length++;
                        info.colorResId = R.color.colorPeriod;
                        info.showDate = true;
                        // The title is set on every day, so a segment that mixes recorded and
                        // predicted period days takes the title of its last day.
                        if (isFutureData) info.title = context.getString(R.string.st_predict);
                        else info.title = context.getString(R.string.st_period);
                        break;
                    // Extended, safe-zone and NA days are not drawn; they only close any open
                    // segment.
                    default:
                        if (info_start >= 0) {
                            mInfoList.put(info_start, info);
                            info_start = -1;
                        }
                        break;
                }
                // The pad is filled only on today's index, so it reads the status computed for
                // today above.
                if (mPadInfo.curDay == i) {
                    boolean isTodayPeriodBegin = (begin == todayBegin);
                    // Days past the expected next start, counted from the last recorded begin.
                    // Example: begin 100, cycle 28, today 130 gives 2 days late.
                    int lateDays = curDep - begin - periodCycle;
                    mPadInfo.label1 = getTodayLabel(today, context);
                    if (getRecordStatus(todayBegin) == Record.STATE_PERIOD || lateDays <= 0 || isTodayPeriodBegin) {
                        // Here curDep equals today, so begin always moves to todayBegin and
                        // dayInCycle counts from the projected cycle start.
                        if (curDep >= today) begin = todayBegin;
                        int dayInCycle = curDep - begin;
                        switch (status) {
                            case Record.STATE_PERIOD: // period
                                mPadInfo.colorResId = R.color.colorPeriod;
                                mPadInfo.label2 = context.getString(R.string.st_period);
                                // Day within the period, shown 1-based, so the period's first day
                                // displays 1.
                                mPadInfo.cont = String.format(Locale.getDefault(), "%d", dayInCycle + 1);
                                mPadInfo.subPrefix = context.getString(R.string.no_x_days_fr);
                                mPadInfo.subSuffix = context.getString(R.string.no_x_days_rr);
                                mPadInfo.desc = getDescPeriodEndsAt(begin, periodDuration, context);
                                break;
                            case Record.STATE_DANGER_ZONE: // fertile window
                                mPadInfo.colorResId = isOvulationDay ?
                                        R.color.colorEggDayInd : R.color.colorEggDay;
                                // Example with cycle 28: ovulation falls on day 13, so dayInCycle
                                // 10 gives 3, day 13 gives 0 and day 15 gives -2.
                                int nextEggDays = getNextEggDays(dayInCycle, periodCycle);
                                if (nextEggDays == 0) {
                                    mPadInfo.label2 = context.getString(R.string.to_egg_day);
                                    mPadInfo.cont = context.getString(R.string.slib_today);
                                    mPadInfo.subSuffix = null;
                                } else if (nextEggDays < 0) {
                                    mPadInfo.label2 = context.getString(R.string.to_period);
                                    mPadInfo.cont = String.format(Locale.getDefault(),
                                            "%d", (periodCycle - dayInCycle));
                                    mPadInfo.subSuffix = context.getString(R.string.days);
                                } else {
                                    mPadInfo.label2 = context.getString(R.string.to_egg_day);
                                    mPadInfo.cont = String.format(Locale.getDefault(),
                                            "%d", nextEggDays);
                                    mPadInfo.subSuffix = context.getString(R.string.days);
                                }
                                mPadInfo.subPrefix = null;
                                mPadInfo.desc = context.getString(isOvulationDay ?
                                        R.string.today_is_egg_day : R.string.now_in_danger_zone);
                                break;
                            default:
                                mPadInfo.colorResId = 0;
                                int toEggDays = getNextEggDays(dayInCycle, periodCycle);
                                if (toEggDays < 0) {
                                    mPadInfo.label2 = context.getString(R.string.to_period);
                                    mPadInfo.cont = String.format(Locale.getDefault(),
                                            "%d", (periodCycle - dayInCycle));
                                } else {
                                    mPadInfo.label2 = context.getString(R.string.to_egg_day);
                                    mPadInfo.cont = String.format(Locale.getDefault(),
                                            "%d", toEggDays);
                                }
                                mPadInfo.subPrefix = null;
                                mPadInfo.subSuffix = context.getString(R.string.days);
                                mPadInfo.desc = context.getString(R.string.now_in_safe_zone);
                                break;
                        }
                    } else {
                        //late
                        if (lateDays >= periodCycle) {
                            //too late, to record
                            mPadInfo.colorResId = 0;
                            mPadInfo.label2 = context.getString(R.string.late_long_hint);
                            mPadInfo.cont = context.getString(R.string.click_here);
                            mPadInfo.subPrefix = null;
                            mPadInfo.subSuffix = null;
                            mPadInfo.desc = "";
                        } else {
                            //not too long
                            mPadInfo.colorResId = R.color.colorPeriod;
                            mPadInfo.label2 = context.getString(R.string.st_late);
                            mPadInfo.cont = String.format(Locale.getDefault(), "%d", lateDays);
                            mPadInfo.subPrefix = null;
                            mPadInfo.subSuffix = context.getString(R.string.days);
                            mPadInfo.desc = context.getString(R.string.to_record);
                        }
                    }
                }
                info_status = status;
            }
            // A segment still open on the month's last day would otherwise be lost.
            if (info_start >= 0) {
                mInfoList.put(info_start, info);
            }
        }
        // Also reached when a begin exists but no day this month is drawn, in which case this
        // overwrites the text set for today.
        if (mInfoList.size() <= 0) {
            mPadInfo.label1 = "";
            mPadInfo.label2 = "";
            mPadInfo.cont = context.getString(R.string.click_here);
            mPadInfo.subPrefix = null;
            mPadInfo.subSuffix = null;
            mPadInfo.desc = "";
            mPadInfo.colorResId = 0;
        }
    }

    /**
     * Returns an empty string when context is null; otherwise today's month-and-day text from
     * STimestamp.
     */
    private String getTodayLabel(int today, Context context) {
        if (context == null) return "";
        context.getString(R.string.mmdd_eee_format);
        return STimestamp.getDepMonthDayString(today, false, true);
    }

    /**
     * The end is the recorded end mark if one exists, otherwise begin + periodDuration - 1.
     * Example: begin 200 with duration 5 gives 204.
     */
    private String getDescPeriodEndsAt(int begin, int periodDuration, Context context) {
        if (context == null) return "";
        String desc = context.getString(R.string.period_ends_at);
        int end = getPeriodEnd(begin);
        if (STimestamp.isDepNull(end)) end = begin + periodDuration - 1;
        return desc + STimestamp.getDepMonthDayString(end, true, false);
    }

    IndicatorView.PadInfo getPadInfo() {
        return mPadInfo;
    }

    SparseArray<IndicatorView.Info> getInfoList() {
        return mInfoList;
    }

    SparseArray<IndicatorView.Info> getOvulationList() {
        return mOvulationList;
    }

    //==============================================================================================
    // calendar activity info
    //==============================================================================================

    private SparseArray<Record> getMonthRecords(int d) {
        SparseArray<Record> records = new SparseArray<>();
        int begin = STimestamp.getMonthBeginDepoch(STimestamp.isDepNull(d) ?
                STimestamp.getDepoch() : d);
        int end = STimestamp.getMonthBeginDepoch(begin + 31);
        for (int i = begin; i < end; i++) {
            Record record = mRecordList.get(i);
            Record newRecord;
            // Days with no record get a blank Record, so the returned array has an entry for every
            // day of the month.
            if (record == null) newRecord = new Record(i);
            else newRecord = new Record(record);
            newRecord.status = getRecordStatus(i); //set for calendar
            // The computed status is also written back into the stored record, not only into the
            // copy.
            if (record != null) record.status = newRecord.status;
            records.put(i, newRecord);
        }
        return records;
    }

    /**
     * On a cache miss the whole month containing d is built and cached at once, so the other cells
     * of that month are hits. A null day returns null.
     */
    Record getCalendarRecord(int d) {
        if (STimestamp.isDepNull(d)) return null;
        Record record = mCalendarRecords.get(d);
        if (record == null) {
            SparseArray<Record> records = getMonthRecords(d);
            for (int i = 0; i < records.size(); i++) {
                int d2 = records.keyAt(i);
                Record record2 = records.valueAt(i);
                mCalendarRecords.put(d2, record2);
            }
            record = mCalendarRecords.get(d);
            // The fallback record is returned without being cached.
            if (record == null) {
                log("[cal] !!!!!!! RECORD STILL NULL !!!!!");
                record = new Record(d);
            }
        }
        return record;
    }

    void clearCalendarRecords() {
        mCalendarRecords.clear();
    }

    /**
     * Unlike getMonthRecords, this caches the live record from mRecordList, or a blank one that is
     * not added to the map, with a freshly computed status.
     */
    void updateCalCellRecord(int d) {
        if (STimestamp.isDepNull(d)) return;
        Record record = getRecord(d);
        if (record == null) record = new Record(d);
        record.status = getRecordStatus(d); //set for calendar
        mCalendarRecords.put(d, record);
    }

    /**
     * Returns the earliest day whose cached status may be stale: the begin before the period
     * containing d, since its predictions and end can shift. Example: begins 100 and 130 with d =
     * 135 gives 100; with no begin the result is d itself.
     */
    int updateAtPeriodChanged(int d) {
        if (STimestamp.isDepNull(d)) return d;
        int begin = getPeriodBegin(d);
        if (!STimestamp.isDepNull(begin)) {
            int prevBegin = getPeriodBegin(begin - 1);
            if (!STimestamp.isDepNull(prevBegin)) begin = prevBegin;
        } else begin = d;
        removeCalendarRecords(begin);
        return begin;
    }

    /**
     * Keys are sorted, so the loop finds the first cached day on or after begin and everything
     * from there is removed. If none qualifies, from equals size and nothing is removed.
     */
    private void removeCalendarRecords(int begin) {
        if (STimestamp.isDepNull(begin)) return;
        int from;
        for (from = 0; from < mCalendarRecords.size(); from++) {
            if (mCalendarRecords.keyAt(from) >= begin) break;
        }
        mCalendarRecords.removeAtRange(from, mCalendarRecords.size() - from);
    }

    /**
     * Takes the last recorded begin on or before d; with none, the day is NA. Cycle and duration
     * come from Configs, and a cycle of 0 makes the divisions below throw ArithmeticException.
     */
    private int getRecordStatus(int d) {
        int periodCycle = Configs.getPeriodCycle();
        int periodDuration = Configs.getPeriodDuration();
        int today = STimestamp.getDepoch();
        int begin = getPeriodBegin(d);
        if (STimestamp.isDepNull(begin)) {
            return Record.STATE_NA;
        }
        int todayBegin = getTodayBegin(getPeriodBegin(today), today, periodCycle);
        int periodLength;
        boolean isTodayPeriodBegin;
        boolean isFutureData = false;
        boolean isPeriodEndAdded = false;
        // On or after the current projected cycle, d is placed in a projected cycle. Example:
        // todayBegin 100, cycle 28, d 140 gives n = 1, begin 128, day 12.
        if (d >= todayBegin) { //future, compare with todayBegin
            int n = (d - todayBegin) / periodCycle;
            // Computed before begin is overwritten, so it compares d's recorded begin with the
            // current projected start.
            isTodayPeriodBegin = (begin == todayBegin);
            begin = n * periodCycle + todayBegin;
            int end = getPeriodEnd(begin);
            if (STimestamp.isDepNull(end)) {
                end = begin + periodDuration - 1;
                periodLength = periodDuration;
            } else {
                isPeriodEndAdded = true;
                periodLength = end - begin + 1;
            }
            // Only days up to today, inside a cycle whose start is actually recorded and inside
            // its period, count as recorded. Every other day in this branch is treated as
            // prediction.
            if (d > today || !isTodayPeriodBegin || d > end) {
                isFutureData = true;
            }
        } else { //present or past
            // Past days use their own recorded begin, with the end mark if one exists or the
            // default duration.
            int end = getPeriodEnd(begin);
            if (STimestamp.isDepNull(end)) {
                end = begin + periodDuration - 1;
            } else {
                isPeriodEndAdded = true;
            }
            periodLength = end - begin + 1;
        }

        int day = d - begin;
        return getStatus(day, periodLength, isFutureData, isPeriodEndAdded);
    }

    /**
     * Checks only records from d-13 to d, newest first; records with neither mark are skipped. The
     * nearest mark decides: a begin before d or an end on d gives true, and a begin on d or an end
     * before d gives false.
     */
    boolean isDayToTogglePeriodEnd(int d) {
        for (int i = mRecordList.size() - 1; i >= 0; i--) {
            int begin = mRecordList.keyAt(i);
            if (begin > d) continue;
            // Keys descend, so once a key is 14 or more days before d, every remaining key is too.
            if (begin + 14 <= d) break;
            Record record = mRecordList.get(begin);
            if (record.isPeriodBegin()) {
                return (begin != d);
            } else if (record.isPeriodEnd()) {
                return (begin == d);
            }
        }
        return false;
    }

    /**
     * Latest begin mark on or before d, or the null marker. Scanning from the top keeps the first
     * match the latest one.
     */
    private int getPeriodBegin(int d) {
        int begin = STimestamp.depNull();
        for (int i = mRecordList.size() - 1; i >= 0; i--) {
            int d2 = mRecordList.keyAt(i);
            if (d2 <= d && mRecordList.get(d2).isPeriodBegin()) {
                begin = d2;
                break;
            }
        }
        return begin;
    }

    private int getTodayBegin(int begin, int today, int periodCycle) {
        // Whole cycles elapsed since begin; integer division truncates toward zero. Example: begin
        // 100, today 150, cycle 28 gives n = 1 and a result of 128.
        int n = (today - begin) / periodCycle;
        return (begin + n * periodCycle);
    }

    /**
     * First end mark strictly after begin, found in ascending order.
     */
    private int getPeriodEnd(int begin) {
        int end = STimestamp.depNull();
        for (int i = 0; i < mRecordList.size(); i++) {
            int d2 = mRecordList.keyAt(i);
            if (d2 <= begin) continue;
            if (mRecordList.get(d2).isPeriodEnd()) {
                end = d2;
                break;
            }
        }
        // An end more than 14 days after begin is rejected, so begin + 14 is the latest end
        // accepted.
        if (!STimestamp.isDepNull(end) && end > begin + 14) {
            end = STimestamp.depNull();
        }
        return end;
    }

    /**
     * Order of the checks matters. The egg-day test comes before the window test, so with cycle
     * 28, day 13 is EGG_DAY while days 8-12 and 14-17 are DANGER_ZONE. Recorded (non-future)
     * cycles give only period statuses, EXTENDED for days len to 13 when no end mark exists, or
     * NA.
     */
    private int getStatus(int day, int len, boolean isFutureData, boolean isPeriodEndAdded) {
        int periodCycle = Configs.getPeriodCycle();
        if ((day >= 0) && (day < len)) {
            if (isFutureData) return Record.STATE_PREDICT; //predicted period
            else if (day == 0) return Record.STATE_PERIOD_START; //first day of period
            else return Record.STATE_PERIOD; //period
        } else if (!isFutureData && !isPeriodEndAdded &&
                (day >= len) && (day < 14)) {
            //bypass zone before predicted egg day
            return Record.STATE_EXTENDED;
        } else if (isFutureData && (day == (periodCycle - 1 - DataController.OVL_DAY_IN_CYCLE))) {
            //egg day
            return Record.STATE_EGG_DAY;
        } else if (isFutureData && (day >= (periodCycle - 1 - FIRST_DAY_IN_FER_WINDOW)) &&
                (day <= (periodCycle - 1 - LAST_DAY_IN_FER_WINDOW))) {
            //fertile window
            return Record.STATE_DANGER_ZONE;
        } else if (isFutureData && (day < periodCycle)) {
            //safe zone
            return Record.STATE_SAFETY_ZONE;
        } else return Record.STATE_NA;
    }

    /**
     * The day's place relative to nearby marks decides whether the tap edits a period end or a
     * period begin.
     */
    void checkInPeriodAndSave(Record record, ActionCallback callback) {
        if (record == null) return;
        query(query -> {
            if (isDayToTogglePeriodEnd(record.depoch)) checkInPeriodEnd(query, record);
            else checkInPeriodBegin(query, record);
            return null;
        }, (result, error) -> {
            if (callback != null) callback.onDone();
        });
    }

    /**
     * record.isPeriodBegin() already reflects the requested state when this is called.
     */
    private void checkInPeriodBegin(SDbQuery query, Record record) {
        if (query == null || record == null) return;

        int d = record.depoch;
        boolean isPeriodBegin = record.isPeriodBegin();
        int periodDuration = Configs.getPeriodDuration();
        // Lookup of an existing end mark within 14 days after d.
        int period_end = getPeriodEnd(d);
        if (isPeriodBegin) {
            if (STimestamp.isDepNull(period_end)) {
                // With no recorded end, the new period is assumed to span the configured duration,
                // which bounds the search for overlapping begins.
                period_end = d + periodDuration - 1;
            }
            for (int i = mRecordList.size() - 1; i >= 0; i--) {
                int d2 = mRecordList.keyAt(i);
                Record record2 = mRecordList.get(d2);
                if (record2 == null) continue;
                // Begin marks inside the new period are absorbed into it, together with their own
                // end mark when that mark lies before d + 14.
                if ((d2 > d) && (d2 <= period_end)) {
                    if (record2.isPeriodBegin()) {
                        int end = getPeriodEnd(d2);
                        if (!STimestamp.isDepNull(end) && end < d + 14) {
                            Record record3 = mRecordList.get(end);
                            if (record3 != null) {
                                record3.setPeriodEnd();
                                doSaveRecord(query, record3);
                            }
                        }
                        record2.setPeriodBegin(false);
                        doSaveRecord(query, record2);
                    }
                }
            }
        } else {
            // Removing a begin: its end mark, if one lies before d + 14, is changed too, and the
            // quantities from d onward are cleared.
            if (!STimestamp.isDepNull(period_end) && period_end < d + 14) {
                Record record2 = mRecordList.get(period_end);
                // period_end came from a key of mRecordList, so this lookup is not null.
                record2.setPeriodEnd();
                doSaveRecord(query, record2);
            }
            clearQuantity(query, d, period_end);
        }
        // The record itself is saved last, after the records it affects.
        doSaveRecord(query, record);
        // Notifications depend on the latest begin, so they are rebuilt. checkInPeriodEnd does not
        // rebuild them.
        makeNotifyItems();
    }

    /**
     * When d becomes an end, any other end of the same period loses its end mark (its day keeps
     * its other data), and the quantities after d are cleared. With no existing end the clear
     * runs up to begin + 13, the 14-day limit used by getPeriodEnd.
     */
    private void checkInPeriodEnd(SDbQuery query, Record record) {
        if (query == null || record == null) return;

        int d = record.depoch;
        if (record.isPeriodEnd()) {
            int begin = getPeriodBegin(d);
            if (!STimestamp.isDepNull(begin)) {
                int end = getPeriodEnd(begin);
                // The record may be the listed one itself, already marked, so the old end lies
                // after d.
                if (end == d) end = getPeriodEnd(d);
                // After the lookup from d the 14-day limit was measured from d, so it is checked
                // again from begin. Example: begin 100, d 105, old end 116 is accepted from 105
                // but exceeds 114, so the clear runs to 113.
                if (STimestamp.isDepNull(end) || end > begin + 14) {
                    end = begin + 13;
                } else if (end != d) {
                    Record record2 = mRecordList.get(end);
                    record2.setPeriodEnd();
                    doSaveRecord(query, record2);
                }
                // Only the days after the new end lose their quantities; d keeps its own.
                clearQuantity(query, d + 1, end);
            }
        }
        doSaveRecord(query, record);
    }

    private void clearQuantity(SDbQuery query, int begin, int end) {
        if (query == null) return;
        // With no end the clear covers 14 days, begin through begin + 13. If end is before begin,
        // no day matches.
        if (STimestamp.isDepNull(end)) end = begin + 13;
        HashMap<String, String> queryData = new HashMap<>();
        queryData.put("quantity", "-1");
        queryData.put("color", "0");
        // quantity -1 and color 0 mark a cleared day. The map entries are updated the same way
        // below so they stay equal to the table.
        query.table(TBL_RECORDS).where("depoch", ">=", begin + "").where("depoch", "<=", end + "")
                .update(queryData);
        for (int d = begin; d <= end; d++) {
            Record rec2 = mRecordList.get(d);
            if (rec2 != null) {
                rec2.quantity = -1;
                rec2.color = 0;
            }
        }
    }

    //==============================================================================================
    // data processing for activity-records
    //==============================================================================================

    void updateStatData() {
        mStatDepochList.clear();
        mStatCycleList.clear();
        mStatDurationList.clear();
        mAvgCycle = -1;
        mAvgDuration = -1;
        if (mRecordList.size() <= 0) {
            mAvgCycle = -1;
            mAvgDuration = -1;
            return;
        }

        int periodDuration = Configs.getPeriodDuration();
        int sumCycle = 0;
        int sumDuration = 0;
        int count = 0;
        int d;
        int begin;
        int end;
        int cycleLength;
        int durationLength;
        int lastBegin = STimestamp.depNull();
        int p1;
        int p2;
        int day = STimestamp.getDepoch();
        p1 = getPeriodBegin(day);
        begin = p1;
        // With a single begin, p2 is the null marker and the loop never runs, so both averages
        // stay -1.
        if (!STimestamp.isDepNull(begin)) {
            p2 = getPeriodBegin(p1 - 1);
            lastBegin = begin;
            begin = p2;
        }
        while (!STimestamp.isDepNull(begin)) {
            end = getPeriodEnd(begin);
            if (STimestamp.isDepNull(end)) end = begin + periodDuration - 1;
            d = begin;
            // Cycle length is the next begin minus this one, and duration comes from the end mark
            // or the configured default. Example: begins 40, 70 and 100 with today 110 give two
            // cycles of 30.
            cycleLength = (lastBegin - d);
            durationLength = (end - d + 1);
            // Inserting at index 0 while walking backwards leaves the lists oldest first.
            mStatDepochList.add(0, d);
            mStatCycleList.add(0, (float) cycleLength);
            mStatDurationList.add(0, (float) durationLength);
            sumCycle += cycleLength;
            sumDuration += durationLength;
            count++;
            lastBegin = begin;
            begin = getPeriodBegin(begin - 1);
            log("begin " + begin);
        }

        if (count > 0) {
            mAvgCycle = (float) sumCycle / count;
            mAvgDuration = (float) sumDuration / count;
        }
    }

    float getAvgCycle() {
        return mAvgCycle;
    }

    float getAvgDuration() {
        return mAvgDuration;
    }

    List<Integer> getDepochStatList() {
        return mStatDepochList;
    }

    List<Float> getCycleStatList() {
        return mStatCycleList;
    }

    List<Float> getDurationStatList() {
        return mStatDurationList;
    }

    //==============================================================================================
    // notify-holder
    //==============================================================================================

    void loadNotifyItems() {
        // Only builds items when the notify controller holds none, so existing schedules are left
        // as they are.
        if (SNotifyController.getInstance().isEmpty()) makeNotifyItems();
    }

    void makeNotifyItems() {
        int periodCycle = Configs.getPeriodCycle();
        // A non-positive cycle falls back to 30 here, unlike the other methods that read the cycle
        // length.
        if (periodCycle <= 0) periodCycle = 30;
        int d = STimestamp.getDepoch();
        int begin = getPeriodBegin(d);
        // With no recorded begin nothing is saved, and any existing items remain.
        if (STimestamp.isDepNull(begin)) {
            return;
        }
        begin = getTodayBegin(begin, d, periodCycle);
        SNotifyController.Item item;

        //pre-period notify
        item = new SNotifyController.Item();
        item.id = 1;
        item.type = 1;
        item.v = periodCycle;
        item.d = begin;
        // On a projected start day the first reminder moves one cycle ahead, so it always falls
        // after today.
        if (item.d == d) item.d += periodCycle;
        item.e = STimestamp.depNull();
        item.c0 = NOTIFY_TIME_CLOCK;
        item.c1 = NOTIFY_TIME_BEFORE;
        item.cont = "p";
        SNotifyController.getInstance().save(item);

        //fertile-window notify
        item = new SNotifyController.Item();
        item.id = 2;
        item.type = 1;
        item.v = periodCycle;
        item.d = begin + periodCycle;
        // First fertile day, begin + cycle - 20. With cycle 28 that is begin + 8, the same as
        // getStatus's window start.
        item.d -= (1 + FIRST_DAY_IN_FER_WINDOW);
        item.e = STimestamp.depNull();
        item.c0 = NOTIFY_TIME_CLOCK;
        item.c1 = NOTIFY_TIME_BEFORE;
        item.cont = "f";
        SNotifyController.getInstance().save(item);

        //ovulation notify
        item = new SNotifyController.Item();
        item.id = 3;
        item.type = 1;
        item.v = periodCycle;
        item.d = begin + periodCycle;
        // Ovulation day, begin + cycle - 15, which is day 13 for a 28-day cycle.
        item.d -= (1 + OVL_DAY_IN_CYCLE);
        item.e = STimestamp.depNull();
        item.c0 = NOTIFY_TIME_CLOCK;
        item.c1 = NOTIFY_TIME_BEFORE;
        item.cont = "o";
        SNotifyController.getInstance().save(item);
    }

    /**
     * Nothing is checked when the period-notification setting is off.
     */
    static void checkForNotification(Context context) {
        if (!Configs.needNotifyPeriod()) return;
        SNotifyController.check(context, MainActivity.class);
    }

    //==============================================================================================
    // share
    //==============================================================================================

    static void share(Context context) {
        SShare share = new SShare(context);
        share.share(context.getString(R.string.share_title), context.getString(R.string.share_title));
    }

    //==============================================================================================
    // local
    //==============================================================================================

    private int getNextEggDays(int dayInCycle, int periodCycle) {
        // 15 is 1 + OVL_DAY_IN_CYCLE, so the result is 0 on the ovulation day, positive before it
        // and negative after.
        return periodCycle - 15 - dayInCycle;
    }

    /**
     * The body is empty, so every log call in this class has no effect.
     */
    private static void log(String msg) {
    }
}
