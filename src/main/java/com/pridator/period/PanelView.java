/*
 * Bottom sheet that shows one day's Record: its date, a button for the period begin or end mark, a
 * grid of logged items and the note. It starts collapsed with only mMinHeight pixels left in
 * place. popUp and pullDown slide it with translationY while fading a black mask and the host's
 * status bar color. setupViews runs once the panel has a nonzero height, and only after setup has
 * given a positive minimum height does update fill the views. Edits from the button or from
 * SymptomDialog change or replace the shared mRecord, are reported through EventHandler, and then
 * the affected views are redrawn.
 */
package com.pridator.period;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PanelView extends RelativeLayout {
    private static final String TAG = "PanelView";
    private static final boolean DEBUG = false;

    /**
     * Set by setupViews only when mMinHeight is positive, so update() does nothing until setup has
     * run.
     */
    private boolean mViewReady = false;
    /**
     * Height in pixels of the part of the panel that stays in place when collapsed; given by
     * setup.
     */
    private int mMinHeight;

    private AnimatorSet mAnimatorSet;
    private float mTargetY;
    /**
     * True from the moment popUp starts until pullDown starts, not only once an animation ends;
     * the handle and mask clicks read it to pick the direction.
     */
    private boolean mIsPopingUp;
    private MainActivity mHost;

    /**
     * True while the panel still has zero height, so the layout listener must run setupViews on
     * the first layout that gives it a height.
     */
    private boolean mLayoutPending;

    /**
     * Day shown and edited by the panel; null until update(Record) is called, and the click, list,
     * note and dialog paths return early while it is null.
     */
    private Record mRecord;

    /**
     * Callbacks to the owner: onPeriodChanged after the begin/end button, onRecordChanged after
     * the symptom dialog returns a record, onDismissed when the pull-down animation finishes.
     */
    public interface EventHandler {
        void onDismissed();
        void onRecordChanged(Record newRecord);
        void onPeriodChanged(Record newRecord);
    }

    private EventHandler mEventHandler;

    public PanelView(Context context) {
        this(context, null);
    }

    public PanelView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public PanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PanelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Inflates into this view, so the ids below are found among its children.
        inflate(getContext(), R.layout.lay_panel_view, this);

        View layPanel = findViewById(R.id.pnv_lay_panel);

        // Inside a constructor the child has usually not been laid out yet, so the height is 0 and
        // setup waits for the listener below.
        int h = layPanel.getHeight();
        if (h > 0) {
            mLayoutPending = false;
            setupViews();
        } else {
            mLayoutPending = true;
        }

        // Runs on every layout of the panel but works only once, on the first pass that gives a
        // nonzero height while setup is still pending.
        layPanel.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (mLayoutPending) {
                if (view.getHeight() > 0) {
                    mLayoutPending = false;
                    setupViews();
                }
            }
        });

        layPanel.setOnClickListener(view -> {
            //Do nothing to consume the event
        });

        // The handle flips the panel between collapsed and expanded by mIsPopingUp, so a tap
        // during a slide reverses it.
        findViewById(R.id.pnv_lay_handle).setOnClickListener(view -> {
            if (mIsPopingUp) {
                pullDown();
            } else {
                popUp();
            }
        });

        findViewById(R.id.pnv_lay_ctrl).setOnClickListener(view -> {
            // Runs on a later pass of the view's message queue rather than inside the click
            // itself.
            post(()-> {
                if (mRecord == null) {
                    return;
                }
                // updatePeriod makes the same check to pick its icon, so the button toggles the
                // mark it shows: the end mark on days where ending can be toggled, otherwise the
                // begin mark.
                boolean isDayToTogglePeriodEnd = DataController.major(getContext()).isDayToTogglePeriodEnd(mRecord.depoch);
                if (isDayToTogglePeriodEnd) {
                    mRecord.togglePeriodEnd();
                } else {
                    mRecord.togglePeriodBegin();
                }
                if (mEventHandler != null) {
                    // The record is changed in place before the handler is called, so the owner
                    // receives the edited object itself.
                    mEventHandler.onPeriodChanged(mRecord);
                }

                // Period and list are redrawn because unmarking a begin day also clears quantity
                // and color, which the list shows.
                updatePeriod();
                updateList();
            });
        });
    }

    private void setupViews() {
        // setupViews can run twice, from setup and from the layout listener, and each run snaps
        // the panel back to collapsed.
        mIsPopingUp = false;
        View layPanel = findViewById(R.id.pnv_lay_panel);
        // Collapsed offset: with a panel 800 px tall and mMinHeight 120, translationY is 680, so
        // only 120 px of the panel remain where it was laid out.
        layPanel.setTranslationY(layPanel.getHeight() - mMinHeight);

        findViewById(R.id.pnv_sib_save).setVisibility(View.GONE);

        findViewById(R.id.pnv_tv_note).setOnClickListener(view -> {
            openSymptomDialog();
        });

        // A zero minimum height, as when the layout listener fires before setup, keeps the view
        // not ready so update() and later calls do nothing.
        mViewReady = mMinHeight > 0;

        update();
    }

    private void update() {
        // Both a record and a finished setup are needed; a record given before setup is stored and
        // shown when setupViews runs.
        if (mRecord == null || !mViewReady) {
            return;
        }

        TextView tvDate = findViewById(R.id.pnv_tv_date);
        tvDate.setText(mRecord.getDateString());

        updatePeriod();
        updateList();
        updateNote();
    }

    /**
     * Needs mRecord to be non-null; its callers have already checked.
     */
    private void updatePeriod() {
        ImageView ivCtrl = findViewById(R.id.pnv_iv_ctrl);
        TextView tvCtrl = findViewById(R.id.pnv_tv_ctrl);

        String txt;
        int resId;

        boolean isDayToTogglePeriodEnd = DataController.major(getContext()).isDayToTogglePeriodEnd(mRecord.depoch);

        // The _h drawable shows that the mark is set on this record and the _d one that it is not;
        // the label names the mark the button toggles.
        if (isDayToTogglePeriodEnd) {
            if (mRecord.isPeriodEnd()) {
                resId = R.drawable.img_period_end_h;
            } else {
                resId = R.drawable.img_period_end_d;
            }
            txt = getContext().getString(R.string.period_end);
        }
        else {
            if (mRecord.isPeriodBegin()) {
                resId = R.drawable.img_period_start_h;
            } else {
                resId = R.drawable.img_period_start_d;
            }
            txt = getContext().getString(R.string.period_begin);
        }
        tvCtrl.setText(txt);
        ivCtrl.setImageResource(resId);
    }

    private void updateList() {
        if (mRecord == null) {
            return;
        }

        // Items are added in a fixed order, so index 0 is always the add entry that the click
        // callback below relies on.
        List<SymptomGridView.ItemData> dataList = new ArrayList<>();

        dataList.add(new SymptomGridView.ItemData(SymptomGridView.ValueType.ADD_SYMPTOM, 0));

        // mood and quantity use -1 for unset while color uses 0, matching the ranges Quantity.show
        // and PeriodColor.show accept.
        if (mRecord.mood >= 0) {
            dataList.add(new SymptomGridView.ItemData(SymptomGridView.ValueType.MOOD, mRecord.mood));
        }
        if (mRecord.quantity >= 0) {
            dataList.add(new SymptomGridView.ItemData(SymptomGridView.ValueType.QUANTITY, mRecord.quantity));
        }
        if (mRecord.color > 0) {
            dataList.add(new SymptomGridView.ItemData(SymptomGridView.ValueType.COLOR, mRecord.color));
        }
        // With no MLR bit set, a single MLR item with value 0 is shown; otherwise one item per set
        // bit with value index plus one, so bit index 1 becomes value 2.
        if (mRecord.isMLDay) {
            if (Record.chkMlrIsZero(mRecord.pragProt)) {
                dataList.add(new SymptomGridView.ItemData(SymptomGridView.ValueType.MLR, 0));
            } else {
                for (int i = 0; i < Record.MLR_BIT_MAX; i++) {
                    if (Record.chkMlrBit(mRecord.pragProt, i)) {
                        dataList.add(new SymptomGridView.ItemData(SymptomGridView.ValueType.MLR, i + 1));
                    }
                }
            }
        }

        // One SYMPTOM item per set index, in index order.
        for (int i = 0; i < Symptoms.max(); i++) {
            if (Symptoms.chk(mRecord.symptom, i)) {
                dataList.add(new SymptomGridView.ItemData(SymptomGridView.ValueType.SYMPTOM, i));
            }
        }

        SymptomGridView slvList = findViewById(R.id.pnv_slv_list);
        if (slvList != null) {
            // Display mode: the grid only lists the items, and editing happens in the dialog.
            slvList.setValueType(SymptomGridView.ValueType.SHOW_ONLY);
            slvList.setData(dataList);
            slvList.setItemClickCallback((index, itemData) -> {
                // The first item is the "add symptom" entry
                if (index == 0) {
                    openSymptomDialog();
                }
            });
        }
    }

    private void updateNote() {
        if (mRecord == null) {
            return;
        }

        TextView tvNote = findViewById(R.id.pnv_tv_note);
        String note = mRecord.note;
        if (note == null || note.isEmpty()) {
            // INVISIBLE rather than GONE keeps the note's space in the layout.
            tvNote.setVisibility(View.INVISIBLE);
        } else {
            tvNote.setVisibility(View.VISIBLE);
            String txt = getContext().getString(R.string.note) + ": " + note;
            tvNote.setText(txt);
        }
    }

    private void openSymptomDialog() {
        if (mRecord == null) {
            return;
        }

        // The dialog hands back a record that replaces mRecord; the date and period button are not
        // redrawn here.
        SymptomDialog.showDialog(mHost, mRecord, record -> {
            mRecord = record;
            if (mEventHandler != null) {
                mEventHandler.onRecordChanged(mRecord);
            }
            updateList();
            updateNote();
        });
    }

    /**
     * Must be called with a positive minHeight before the panel shows anything; it puts the panel
     * in its collapsed position at once.
     */
    public void setup(MainActivity activity, int minHeight) {
        mHost = activity;
        mMinHeight = minHeight;
        setupViews();
    }

    /**
     * Listeners are removed before cancel because cancel also delivers onAnimationEnd, which would
     * otherwise reset the mask and report onDismissed.
     */
    public void release() {
        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    /**
     * The flag is cleared before animating, so a second pull-down while the panel slides is ignored.
     * Cancelling the previous set stops two animations from fighting over translationY.
     */
    private void pullDown() {
        if (!mIsPopingUp) {
            return;
        }
        mIsPopingUp = false;

        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        View layPanel = findViewById(R.id.pnv_lay_panel);

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> series = new ArrayList<>();

        //Move panel down
        ObjectAnimator anim1 = new ObjectAnimator();
        anim1.setTarget(layPanel);
        anim1.setPropertyName("translationY");
        mTargetY = layPanel.getHeight() - mMinHeight;
        // Starts from the current offset, so a pull-down during a pop-up slides on from wherever
        // the panel is.
        anim1.setFloatValues(layPanel.getTranslationY(), mTargetY);
        series.add(anim1);

        //Remove bg mask
        ValueAnimator anim2 = ValueAnimator.ofInt(0x7F, 0);
        anim2.addUpdateListener(animation -> {
            int v = (int) animation.getAnimatedValue();
            View view = findViewById(R.id.pnv_lay_mask);
            view.setBackgroundColor(v << 24);

            if (mHost != null) {
                mHost.setStatusBarColor(v << 24);
            }
        });
        series.add(anim2);

        // Duration and interpolator set on the set apply to both children, so slide and fade end
        // together.
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                View panel = findViewById(R.id.pnv_lay_panel);
                View mask = findViewById(R.id.pnv_lay_mask);
                panel.setTranslationY(panel.getHeight() - mMinHeight);
                mask.setBackgroundColor(0);
                mask.setOnClickListener(null);
                mask.setClickable(false);
                mask.setFocusable(false);

                if (mHost != null) {
                    mHost.clrStatusBarColor();
                }

                if (mEventHandler != null) {
                    mEventHandler.onDismissed();
                }
            }
        });
        mAnimatorSet.playTogether(series);
        mAnimatorSet.start();
    }

    /**
     * Package-private so other classes in the package can expand the panel; it mirrors pullDown,
     * with the flag set first so a second call during the slide is ignored.
     */
    void popUp() {
        if (mIsPopingUp) {
            return;
        }
        mIsPopingUp = true;

        if (mAnimatorSet != null) {
            mAnimatorSet.removeAllListeners();
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        View layPanel = findViewById(R.id.pnv_lay_panel);

        mAnimatorSet = new AnimatorSet();
        Collection<Animator> series = new ArrayList<>();

        //Move panel up
        ObjectAnimator anim1 = new ObjectAnimator();
        anim1.setTarget(layPanel);
        anim1.setPropertyName("translationY");
        mTargetY = 0;
        anim1.setFloatValues(layPanel.getTranslationY(), mTargetY);
        series.add(anim1);

        //Add bg mask
        ValueAnimator anim2 = ValueAnimator.ofInt(0, 0x7F);
        anim2.addUpdateListener(animation -> {
            int v = (int) animation.getAnimatedValue();
            View view = findViewById(R.id.pnv_lay_mask);
            view.setBackgroundColor(v << 24);

            if (mHost != null) {
                mHost.setStatusBarColor(v << 24);
            }
        });
        series.add(anim2);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                View panel = findViewById(R.id.pnv_lay_panel);
                View mask = findViewById(R.id.pnv_lay_mask);
                panel.setTranslationY(0);
                mask.setBackgroundColor(0x7f000000);
                // Only once the pop-up finishes does the mask take clicks, so a tap on it then
                // pulls the panel down; setOnClickListener also makes the mask clickable again
                // after pullDown turned that off.
                mask.setOnClickListener(view -> {
                    if (mIsPopingUp) {
                        pullDown();
                    }
                });

                if (mHost != null) {
                    mHost.setStatusBarColor(0x7f000000);
                }
            }
        });
        mAnimatorSet.playTogether(series);
        mAnimatorSet.start();
    }

    /**
     * Stores the record even before setup; the views are filled once the panel is ready.
     */
    public void update(Record record) {
        mRecord = record;
        update();
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Writes only when DEBUG is set, and DEBUG is false here.
     */
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
