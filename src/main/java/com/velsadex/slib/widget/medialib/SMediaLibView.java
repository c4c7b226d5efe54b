package com.velsadex.slib.widget.medialib;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.list.SListView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Grid of the device's pictures, read from MediaStore through a loader of the host activity and
 * grouped by folder; refreshTo shows one folder, or all pictures for a null or empty path.
 */
public class SMediaLibView extends SListView {
    private static final String TAG = "SMediaLibView";
    private static final boolean DEBUG = false;

    public static final int MODE_IMAGE = 1;
    public static final int MODE_VIDEO = 2;

    /**
     * restartLoader with the same id replaces the earlier loader of the activity, so a newer call
     * supersedes an older one.
     */
    private static final int LOADER_ID = 0x5A1B;
    private static final int GRID_NUM_DEF = 4;

    /**
     * What the loader found: the folders that hold media, each with its items newest first, and
     * all items in the same order.
     */
    public static class MediaLibrary {
        public final List<SMediaFolderInfo> mediaFolderList = new ArrayList<>();
        public final List<SMediaInfo> mediaList = new ArrayList<>();
    }

    public interface OnLoadFinishedListener {
        void onLoadFinished(MediaLibrary library);
    }

    public interface OnMediaClickListener {
        void onClick(SMediaInfo info, int pos);
    }

    private int mGridNum = GRID_NUM_DEF;
    /**
     * 0 until setup is called, so selection starts off.
     */
    private int mSelMax = 0;
    private MediaLibrary mLibrary;
    private String mFolderPath;
    private OnMediaClickListener mOnMediaClickListener;
    /**
     * Selected items by uri, so a selection survives switching folders.
     */
    private final Set<Uri> mSelectedUris = new LinkedHashSet<>();

    public SMediaLibView(Context context) {
        this(context, null);
    }

    public SMediaLibView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SMediaLibView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Mirrors the clicked item's selected state into mSelectedUris. With selMax 1 the set is
        // cleared first, so it never holds more than the last clicked item.
        setItemClickCallback((position, item) -> {
            SMediaInfo info = item == null ? null : item.getData(SMediaInfo.class);
            if (info != null && mSelMax > 0) {
                if (mSelMax == 1)
                    mSelectedUris.clear();
                if (item.isSelected())
                    mSelectedUris.add(info.uri);
                else
                    mSelectedUris.remove(info.uri);
            }
            // Called on every click, even with selection off or for an item without SMediaInfo;
            // info is then null.
            if (mOnMediaClickListener != null)
                mOnMediaClickListener.onClick(info, position);
        });
    }

    @Override
    public void init() {
        setDefaultItemType(R.layout.slib_item_media_lib);
    }

    @Override
    public int gridNum() {
        return mGridNum;
    }

    @Override
    public int selectMax() {
        return mSelMax;
    }

    @Override
    public void itemViewOnUpdate(@NonNull View itemView, Item item, String cmd) {
        SMediaInfo info = item == null ? null : item.getData(SMediaInfo.class);
        if (info == null)
            return;
        // A selection change only redraws the mark; the picture stays as it is.
        if (cmdNone(cmd)) {
            ImageView iv = itemView.findViewById(R.id.slib_mlv_iv_img);
            // Glide.with throws for a context whose activity is destroyed. The error is only
            // logged, and the selection mark below is still set.
            try {
                Glide.with(itemView.getContext()).load(info.uri).centerCrop().into(iv);
            } catch (Exception e) {
                log("Glide Exception: " + e.getMessage());
            }
        }
        // Runs on every update, including selection-only ones, so the mark always matches
        // item.isSelected().
        itemView.findViewById(R.id.slib_mlv_iv_sel).setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
    }

    /**
     * gridNum columns (4 when not positive); selMax 0 turns selection off, 1 selects one item and
     * more selects up to that many; enterAnim fades the cells in as they first show.
     */
    public void setup(int gridNum, int selMax, boolean enterAnim) {
        // Example: setup(0, 1, false) gives 4 columns and single selection.
        mGridNum = gridNum > 0 ? gridNum : GRID_NUM_DEF;
        mSelMax = selMax;
        setEnterAnim(enterAnim ? ENTER_ANIM_EN_FADE_IN : ENTER_ANIM_DISABLED);
    }

    public void setSelectedItems(ArrayList<Uri> uriList) {
        // A null list just clears the selection. Uris not in the shown list stay in the set and
        // apply once their items appear.
        mSelectedUris.clear();
        if (uriList != null)
            mSelectedUris.addAll(uriList);
        applySelection();
    }

    public ArrayList<Uri> getSelectedItems() {
        // A copy in the order the items were selected, so callers cannot change the set.
        return new ArrayList<>(mSelectedUris);
    }

    public void setOnClickListener(OnMediaClickListener listener) {
        mOnMediaClickListener = listener;
    }

    /**
     * Reads the library through the host's loader. mode is MODE_IMAGE or MODE_VIDEO; a non-empty
     * filter keeps only the MIME types that start with it, e.g. "image/png". The listener gets
     * every result, and null if the library could not be read.
     */
    public void initLoader(FragmentActivity activity, String filter, int mode, OnLoadFinishedListener listener) {
        // Every mode other than MODE_VIDEO reads images.
        final Uri collection = mode == MODE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        };
        // LIKE matches a prefix, so "image/" keeps every image type. A '%' or '_' inside filter
        // also acts as a wildcard.
        final String selection = (filter == null || filter.isEmpty()) ? null : MediaStore.MediaColumns.MIME_TYPE + " LIKE ?";
        final String[] selectionArgs = selection == null ? null : new String[]{filter + "%"};
        // Restarted on every call, so each call reads the library again.
        LoaderManager.getInstance(activity).restartLoader(LOADER_ID, null, new LoaderManager.LoaderCallbacks<Cursor>() {
            @NonNull
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new CursorLoader(activity, collection, projection, selection, selectionArgs,
                        MediaStore.MediaColumns.DATE_MODIFIED + " DESC") {
                    @Override
                    public Cursor loadInBackground() {
                        // Without the read permission the query throws; that reads as no library.
                        try {
                            // A failed query returns null here, and onLoadFinished treats null as
                            // no library.
                            return super.loadInBackground();
                        } catch (RuntimeException e) {
                            log("loadInBackground " + e);
                            return null;
                        }
                    }
                };
            }

            @Override
            public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
                // With a null cursor mLibrary becomes null, refresh leaves the shown list as it
                // was, and the listener gets null.
                mLibrary = cursor == null ? null : readLibrary(collection, cursor);
                refresh();
                if (listener != null)
                    listener.onLoadFinished(mLibrary);
            }

            @Override
            public void onLoaderReset(@NonNull Loader<Cursor> loader) {
            }
        });
    }

    /**
     * Shows the folder at folderPath, or every item when it is null or empty. Before the loader
     * has finished, the folder is kept and shown once the media arrive.
     */
    public void refreshTo(String folderPath) {
        mFolderPath = folderPath;
        refresh();
    }

    private void refresh() {
        // Before the first load nothing is set; mFolderPath is kept for the load to use.
        if (mLibrary == null)
            return;
        List<SMediaInfo> list = mLibrary.mediaList;
        if (mFolderPath != null && !mFolderPath.isEmpty()) {
            // A path that matches no folder shows an empty list, not all items.
            list = new ArrayList<>();
            for (SMediaFolderInfo folder : mLibrary.mediaFolderList) {
                if (mFolderPath.equals(folder.path)) {
                    // The folder's own list is passed on, not a copy.
                    list = folder.mediaList;
                    break;
                }
            }
        }
        setData(list);
        // setData brings new items, so the kept uris are marked again.
        applySelection();
    }

    private void applySelection() {
        List<Integer> psList = new ArrayList<>();
        // Positions are indices in the list shown now, so selection follows the uri, not the
        // position.
        for (int i = 0; i < getItemListSize(); i++) {
            Item item = getItem(i);
            SMediaInfo info = item == null ? null : item.getData(SMediaInfo.class);
            if (info != null && mSelectedUris.contains(info.uri))
                psList.add(i);
        }
        setSelected(psList);
    }

    /**
     * Items keep the cursor's order (newest first); a folder is the directory of the file, or
     * the bucket name when the file path is unknown.
     */
    private static MediaLibrary readLibrary(Uri collection, Cursor cursor) {
        MediaLibrary library = new MediaLibrary();
        Map<String, SMediaFolderInfo> folders = new LinkedHashMap<>();
        int colId = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
        int colTitle = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
        int colData = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        int colBucket = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        // Without the _ID column no uri can be built, so the library stays empty.
        if (colId < 0)
            return library;
        // Reads from the first row wherever the cursor was left.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Uri uri = ContentUris.withAppendedId(collection, cursor.getLong(colId));
            String title = colTitle < 0 ? null : cursor.getString(colTitle);
            String data = colData < 0 ? null : cursor.getString(colData);
            String bucket = colBucket < 0 ? null : cursor.getString(colBucket);
            // Title fallback: the file name from DATA, else the row id. "/a/b/c.jpg" gives title
            // "c.jpg" and folder "/a/b".
            if (title == null || title.isEmpty())
                title = data == null ? String.valueOf(ContentUris.parseId(uri)) : new File(data).getName();
            String path = data == null ? null : new File(data).getParent();
            // getParent is null for a path without a separator. The bucket name is used then, or
            // "" so such items still share one folder.
            if (path == null)
                path = bucket == null ? "" : bucket;
            SMediaInfo info = new SMediaInfo(uri, title);
            // Folders come out in the order of their newest item, because the map keeps insertion
            // order and the cursor is newest first.
            SMediaFolderInfo folder = folders.get(path);
            if (folder == null) {
                folder = new SMediaFolderInfo(path, bucket);
                folders.put(path, folder);
            }
            folder.mediaList.add(info);
            library.mediaList.add(info);
        }
        library.mediaFolderList.addAll(folders.values());
        log("readLibrary " + library.mediaList.size() + " items in " + folders.size() + " folders");
        return library;
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, "[" + System.currentTimeMillis() + "]: " + msg);
        }
    }
}
