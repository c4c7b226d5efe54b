package com.velsadex.slib.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's reminder items, saved as JSON in SConfigsBase (so load() needs SConfigsBase.load()
 * first). check() runs every minute and posts the items that are due. Items are saved from the
 * data worker thread as well as the main thread, so access is synchronized.
 */
public class SNotifyController {
    private static final boolean DEBUG = false;
    private static final String TAG = "SNotifyController";

    private static final int TYPE_REPEAT = 1;

    /**
     * A reminder about day d: shown at clock c0 (minutes of the day) less c1 minutes, so c0 570
     * and c1 1200 mean 13:30 on the day before. Type 1 repeats every v days until day e (none when
     * e is null); cont tells the app which reminder it is.
     */
    public static class Item {
        public int id;
        public int type;
        public int v;
        public int d;
        public int e;
        public int c0;
        public int c1;
        public String cont;

        public Item() {
        }
    }

    private static class Saved {
        List<Item> items = new ArrayList<>();
        // item id -> the day of the last occurrence found due
        HashMap<Integer, Integer> done = new HashMap<>();
    }

    private static SNotifyController sInstance;

    /**
     * Never null. load() replaces it only with a Saved whose collections are both filled in.
     */
    private Saved mSaved = new Saved();

    private SNotifyController() {
    }

    public static synchronized SNotifyController getInstance() {
        if (sInstance == null) sInstance = new SNotifyController();
        return sInstance;
    }

    public synchronized void load() {
        String json = SConfigsBase.getNotifyItems();
        Saved saved = null;
        // With nothing stored, or JSON that Gson cannot read, the list starts empty.
        if (!json.isEmpty()) {
            try {
                saved = new Gson().fromJson(json, Saved.class);
            } catch (Exception e) {
                Log.e(TAG, "load: " + e);
            }
        }
        if (saved == null) saved = new Saved();
        // Every other method assumes both collections are non-null, so a null read from the JSON
        // is replaced here.
        if (saved.items == null) saved.items = new ArrayList<>();
        if (saved.done == null) saved.done = new HashMap<>();
        mSaved = saved;
    }

    public synchronized boolean isEmpty() {
        return mSaved.items.isEmpty();
    }

    /**
     * Adds the item, or replaces the saved item with the same id.
     */
    public synchronized void save(Item item) {
        // A null item is ignored and nothing is stored.
        if (item == null) return;
        for (int i = 0; i < mSaved.items.size(); i++) {
            if (mSaved.items.get(i).id == item.id) {
                mSaved.items.set(i, item);
                // store() writes the whole Saved, done map included, on every change.
                store();
                return;
            }
        }
        mSaved.items.add(item);
        store();
    }

    public synchronized Item get(int id) {
        for (Item item : mSaved.items) {
            if (item.id == id) return item;
        }
        return null;
    }

    private void store() {
        SConfigsBase.setNotifyItems(new Gson().toJson(mSaved));
    }

    /**
     * Posts the items due now; each occurrence is posted once.
     */
    public static void check(Context context, Class<?> activityToOpen) {
        // Due items are taken under the lock; posting happens after it is released.
        List<Item> due = getInstance().takeDueItems(STimestamp.getCurEpoch());
        for (Item item : due) {
            notify(context, activityToOpen, item);
        }
    }

    /**
     * Marking and reading share one lock, so two check() calls cannot both take the same
     * occurrence.
     */
    private synchronized List<Item> takeDueItems(long now) {
        List<Item> due = new ArrayList<>();
        for (Item item : mSaved.items) {
            int day = dueDay(item, now);
            if (STimestamp.isDepNull(day)) continue;
            Integer last = mSaved.done.get(item.id);
            // done is keyed by id, so replacing an item through save keeps its record. An
            // occurrence at or before the recorded day is skipped.
            if (last != null && last >= day) continue;
            mSaved.done.put(item.id, day);
            due.add(item);
        }
        // Stored before posting, so an occurrence is not posted again after a restart, even when
        // notify posts nothing.
        if (!due.isEmpty()) store();
        return due;
    }

    /**
     * The day of the occurrence whose reminder time has come and whose day has not ended yet, or
     * depNull. Example: d 100, v 28, c0 570, c1 1200: the reminder for day 128 is due from 13:30 on
     * day 127 to the end of day 128.
     */
    private static int dueDay(Item item, long now) {
        // A v of 0 or less makes the item one-off, which also keeps the division below from
        // dividing by zero.
        boolean repeat = item.type == TYPE_REPEAT && item.v > 0;
        int today = STimestamp.getDepoch(now);
        // Only the latest occurrence on or before tomorrow and the one before it can be due, as
        // c1 reaches back at most a day.
        int day = item.d;
        // Rounds down to whole periods. With d 100 and v 28, today 127 gives 100 + 28/28*28 = 128,
        // and today 150 gives 100 + 51/28*28 = 128.
        if (repeat && today + 1 > item.d) day = item.d + (today + 1 - item.d) / item.v * item.v;
        // day >= item.d stops before the first occurrence; a one-off item checks only d.
        for (int i = 0; i < 2 && day >= item.d; i++) {
            long dayBegin = STimestamp.getDayBeginEpoch(day);
            boolean inRange = STimestamp.isDepNull(item.e) || day <= item.e;
            // The window opens c0 - c1 minutes after the day begins and may start on the day
            // before. 60L keeps the arithmetic in long.
            if (inRange && now >= dayBegin + (item.c0 - item.c1) * 60L && now < dayBegin + STimestamp.DAY_SECOND) {
                return day;
            }
            if (!repeat) break;
            day -= item.v;
        }
        return STimestamp.depNull();
    }

    /**
     * Posts the item under its id, titled with the app's name. The text is the app's string named
     * "notify_" + cont (for example notify_p); a tap opens activityToOpen.
     */
    private static void notify(Context context, Class<?> activityToOpen, Item item) {
        if (DEBUG) Log.d(TAG, "due: " + item.id + " " + item.cont + " -> " + activityToOpen);
        // With notifications off nothing is posted, yet the occurrence stays marked done.
        if (context == null || !SNotification.isEnabled(context)) return;
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, activityToOpen);
        intent.putExtra(SActivityBase.START_BY_NOTIFICATION_CLICK, true);
        // NEW_TASK is needed when starting from a non-activity context. CLEAR_TOP with SINGLE_TOP
        // reuses a running instance of the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code item.id gives each item its own PendingIntent. FLAG_UPDATE_CURRENT
        // refreshes its extras, and Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE.
        PendingIntent pi = PendingIntent.getActivity(app, item.id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // getIdentifier returns 0 when no such string exists; the raw cont is shown then.
        int textId = app.getResources().getIdentifier("notify_" + item.cont, "string", app.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, SNotification.channel(app))
                .setSmallIcon(app.getApplicationInfo().icon)
                .setContentTitle(app.getApplicationInfo().loadLabel(app.getPackageManager()))
                .setContentText(textId != 0 ? app.getString(textId) : item.cont)
                .setContentIntent(pi)
                .setAutoCancel(true);
        // Posted under the item id, so a later occurrence replaces the earlier notification
        // instead of adding one.
        NotificationManagerCompat.from(app).notify(item.id, builder.build());
    }
}
