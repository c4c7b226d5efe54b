/*
 * Base for search screens that turn typed text into a paged result list. Each text change goes to
 * doSearch, which cancels any pending search, keeps the text in mSearchCont and posts search()
 * after a short delay, so a query starts only once typing pauses. search() hands the result list a
 * loader. The list then calls resultListLoad, which asks the subclass's queryResults for
 * mSearchCont and turns the rows into list items with makeResultItems. Emptying the field cancels
 * the pending search and clears the list at once.
 */
package com.velsadex.slib.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.list.SSearchResultListView;
import com.velsadex.slib.widget.STextEditor;

import java.util.List;

public abstract class SSearchActivityBase<T> extends SActivityBase {
    private static final String TAG = "SSearchActivityBase";
    static final boolean DEBUG = false;

    /**
     * Debounce delay in milliseconds for postDelayed; a keystroke within 80 ms of the previous one
     * replaces the pending search instead of adding a second one.
     */
    static final int SEARCH_INPUT_INTERVAL = 80;

    private String mHintText = "";

    /**
     * Applied as a LengthFilter only in onResume, so a subclass must set it before the screen
     * resumes for it to take effect.
     */
    protected int inputMaxLength = 200;

    private STextEditor mSteText;

    private View mClearButton;

    private SHandler mHandler;

    // single instance so that a pending search can be removed again
    private final Runnable mSearchRunnable = this::search;

    /**
     * Text the next query runs against; set by doSearch and read by resultListLoad whenever the
     * list asks for a page, so later pages keep using the same text until it changes.
     */
    private String mSearchCont = "";

    public interface SearchResult {
    }

    public interface QueryResultsCallback<T> {
        void onDone(List<T> res);
    }

    /**
     * Subclasses fetch up to max rows after skipping skip rows and report them through callback;
     * resultListLoad drops a null list, so nothing is shown for that page.
     */
    public abstract void queryResults(String content, int skip, int max, QueryResultsCallback<T> callback);
    public abstract List<SListView.Item> makeResultItems(List<T> res);
    public abstract void resultListInit(SSearchResultListView slv);

    /**
     * Default preload hook handed to the result list: it returns the item count, or -1 when items
     * is null. Subclasses may override it.
     */
    public int resultListPreload(List<SListView.Item> items) {
        return items == null ? -1 : items.size();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordProtectLayResId = R.id.slib_sra_lay_password_protect;
        setContentView(R.layout.slib_activity_search, R.id.slib_sra_main_view);
        mSteText = findViewById(R.id.slib_sra_ste_text_input);
        mSteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field stops the debounce and resets mSearchCont so no stale text is
                // queried, then empties the list right away rather than waiting for a search.
                if (s.length() <= 0) {
                    if (mHandler != null) mHandler.removeCallbacks(mSearchRunnable);
                    mClearButton.setVisibility(View.INVISIBLE);
                    mSearchCont = "";
                    ((SSearchResultListView) findViewById(R.id.slib_sra_slv_result)).clearItems();
                } else {
                    mClearButton.setVisibility(View.VISIBLE);
                    doSearch(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        findViewById(R.id.slib_sra_sib_back).setOnClickListener(v -> finish());
        mClearButton = findViewById(R.id.slib_sra_sib_clear);
        // Clearing reopens the editor and empties the text; the onTextChanged call with length 0
        // that follows is what resets the list and hides this button.
        mClearButton.setOnClickListener(v -> {
            mSteText.open(SSearchActivityBase.this);
            mSteText.setText("");
        });
        mClearButton.setVisibility(View.INVISIBLE);

        // init result list
        resultListInit(findViewById(R.id.slib_sra_slv_result));
    }

    @Override
    public void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        overrideCloseTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filter and hint are reapplied on every resume, so a changed inputMaxLength or a hint
        // stored earlier takes effect when the screen comes back.
        mSteText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(inputMaxLength)});
        mSteText.setHint(mHintText);
        mSteText.open(this);
    }

    private void doSearch(String content) {
        // cancel pending search
        if (mHandler != null) {
            mHandler.removeCallbacks(mSearchRunnable);
            mHandler = null;
        }

        // A fresh SHandler is made for each keystroke and only the newest one holds the runnable.
        // Example: typing "ab" quickly posts a search for "a", then removes it and posts one for
        // "ab", so a single query runs 80 ms after the last key.
        mHandler = new SHandler();
        mSearchCont = content;
        mHandler.postDelayed(mSearchRunnable, SEARCH_INPUT_INTERVAL);
    }

    public void search() {
        SSearchResultListView listView = findViewById(R.id.slib_sra_slv_result);
        // Each search registers the loader and preload hook on the list again; the list decides
        // when to call them.
        listView.setDataCallback(30, 5, this::resultListLoad, this::resultListPreload);
    }

    private void resultListLoad(int skip, int max, SListView.DataCallback callback) {
        queryResults(mSearchCont, skip, max, res -> {
            // Results are forwarded only when both the list and the list's callback are non-null;
            // otherwise that page is skipped without notice.
            if (res != null && callback != null) {
                callback.onDataLoad(makeResultItems(res));
            }
        });
    }

    public void setHint(String hint) {
        // Stored as well as applied so that onResume can restore it.
        mHintText = hint;
        mSteText.setHint(hint);
    }

    private static void log(String msg) {
    }
}
