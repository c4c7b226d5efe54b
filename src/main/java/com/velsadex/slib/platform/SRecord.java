/*
 * Holds the bookkeeping fields that every stored record shares (id, owner user id, flag, creation
 * and update times) and leaves turning a record into text and back to subclasses. Static helpers
 * format and parse ARGB color strings, check whether an image can be shown or needs a
 * storage-permission prompt, and load images into an ImageView with Glide. Every Glide load
 * follows one pattern: an optional center crop with rounded corners, a cache signature so that a
 * changed source is fetched again instead of served from cache, and a cross-fade. The URI-based
 * loads show a lost-picture icon on a fallback background when no URI resolves.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.velsadex.slib.R;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.account.ExceptionText;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SAsyncTask;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SScreen;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply encode and decode; the five public fields are copied as a set by the copy
 * constructor and by copy().
 */
public abstract class SRecord {
    private static final String TAG = "SRecord";
    private static final boolean DEBUG = false;

    public int id;
    public long usrId;
    public String flag;
    public long createdAt;
    public long updatedAt;

    public SRecord() {
        this(null);
    }

    /**
     * With a null source the record starts new: id 0, owned by the current account, flag a single
     * space, created now, and with the NULL update time; otherwise all five fields come from the
     * source.
     */
    public SRecord(SRecord rd) {
        if (rd == null) {
            id = 0;
            usrId = SUsrAcc.current().id;
            flag = " ";
            createdAt = STimestamp.getCurEpoch();
            updatedAt = STimestamp.NULL();
            return;
        }
        id = rd.id;
        usrId = rd.usrId;
        flag = rd.flag;
        createdAt = rd.createdAt;
        updatedAt = rd.updatedAt;
    }

    public static void clearImageCache(Context ctx) {
        // Glide clears its memory cache only on the main thread, and its disk cache only off it,
        // so the disk cache is cleared on a background task.
        Glide.get(ctx).clearMemory();
        new SAsyncTask().submit(()->{
                    Glide.get(ctx).clearDiskCache();
                }
                , null);
    }

    /**
     * Formats the int as eight uppercase hex digits, alpha first; a negative color prints as its
     * unsigned value, so 0xFF000F80 gives "FF000F80", which parseColor turns back into the same
     * int.
     */
    public static String colorString(int color) {
        return String.format("%08X", color);
    }

    /**
     * True when there is nothing to load: a null or empty URI, or one that SImageManager reports
     * as not existing.
     */
    public static boolean failToShowImage(Context ctx, String rawUri) {
        return rawUri == null
                || rawUri.isEmpty()
                || !SImageManager.getInstance().imageExists(rawUri);
    }

    /**
     * Only raw paths that SFileManager says need storage permission can lead to an alert; the
     * permission state is refreshed first, so the answer reflects the current grant.
     */
    public static boolean needShowPermissionAlert(SActivityBase activity, String raw) {
        if (SFileManager.needStoragePermission(raw)) {
            SAppInfo.updateStoragePermission(activity);
            return !SAppInfo.hasStoragePermission();
        }
        return false;
    }

    /**
     * Reads up to eight hex digits after an optional "0x" (lowercase x only) or "#" prefix into an
     * ARGB int, and throws ParseException for null, empty, too-long or non-hex input.
     */
    public static int parseColor(String s) throws ParseException {
        if (s == null) throw new ParseException("Input string is null!", 0);

        int offset = 0;
        int length = s.length();

        if (s.startsWith("0x")) {
            offset = 2;
            length -= 2;
        } else if (s.startsWith("#")) {
            offset = 1;
            length -= 1;
        }

        if (length <= 0) throw new ParseException("Input string is empty!", 0);
        if (length > 8) throw new ParseException("Input string is too long!", 8);

        int color = 0;
        int digit;
        for (int i = 0; i < length; i++) {
            // Digits are read from the right, so digit i fills bits 4i to 4i+3; for "#F80" the
            // offset is 1 and the length 3, giving 0, then 8<<4, then 15<<8, so 0xF80.
            char c = s.charAt(offset + length - 1 - i);
            if ('0' <= c && c <= '9')
                digit = c - '0';
            else if ('a' <= c && c <= 'f') {
                digit = c - 'a' + 10;
            } else if ('A' <= c && c <= 'F') {
                digit = c - 'A' + 10;
            } else {
                // The error offset i counts digits from the right end, not characters from the
                // start of the string.
                throw new ParseException("Invalid char: " + c, i);
            }
            color += digit << (i * 4);
        }

        // Without an alpha part the color is fully opaque
        if (length <= 6) {
            // So "#F80" becomes 0xFF000F80; a seven-digit input gets no alpha added and keeps a
            // zero top nibble.
            color = 0xFF000000 | color;
        }

        return color;
    }

    /**
     * Overwrites all five fields from rd, as the copy constructor does; a null rd leaves this
     * record unchanged.
     */
    public void copy(SRecord rd) {
        if (rd == null) return;
        id = rd.id;
        usrId = rd.usrId;
        flag = rd.flag;
        createdAt = rd.createdAt;
        updatedAt = rd.updatedAt;
    }

    public abstract SRecord decode(String rawStr);
    public abstract String encode();

    /**
     * Version used as the Glide cache signature by the instance showImage; the base returns 0, so
     * a new value can force a reload only when a subclass overrides this.
     */
    public long ver() {
        return 0;
    }

    public void showImage(ImageView imageView, int srcId, int round_radius) {
        showImage(this.ver(), imageView, srcId, round_radius);
    }

    /**
     * Loads a drawable resource; a null view or a zero resource id does nothing. A different
     * lastModified gives a different ObjectKey signature, so Glide treats the load as a new cache
     * entry and loads the resource again.
     */
    public static void showImage(long lastModified, ImageView imageView, int srcId, int round_radius) {
        if (imageView == null || srcId == 0) return;

        RequestOptions requestOptions = new RequestOptions();
        if (round_radius > 0) {
            List<Transformation> layers = new ArrayList<>();
            // The crop comes before the rounding, so the corners are cut from the final
            // view-filling bitmap; the radius is given in dp and converted to pixels.
            layers.add(new CenterCrop());
            layers.add(new RoundedCorners(SScreen.dp2Px(round_radius)));
            requestOptions = requestOptions.transform(new MultiTransformation(layers));
        }
        requestOptions = requestOptions.signature(new ObjectKey(lastModified));
        Glide
                .with(imageView.getContext())
                .load(srcId)
                .apply(requestOptions)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView);
    }

    public static void showImage(ImageView imageView, String rawUri) {
        showImage(imageView, rawUri, 0, 0);
    }

    public static void showImage(ImageView imageView, String rawUri, int round_radius, int cover_bg_res) {
        showImage(false, imageView, rawUri, round_radius, cover_bg_res);
    }

    /**
     * Resolves rawUri through SImageManager, as a raw file path when isRawPath is set; a null or
     * empty rawUri leaves the view untouched.
     */
    public static void showImage(boolean isRawPath, ImageView imageView, String rawUri, int round_radius, int cover_bg_res) {
        if (imageView == null || rawUri == null || rawUri.isEmpty()) return;

        Uri uri;
        if (isRawPath) uri = SImageManager.getInstance().getUriFromRawPath(rawUri);
        else uri = SImageManager.getInstance().getUri(rawUri);
        log("uri: " + uri);
        // An unresolved URI shows the centered lost-picture icon on cover_bg_res, or on the
        // default lost-picture color when cover_bg_res is 0, and skips Glide.
        if (uri == null) {
            if (cover_bg_res == 0) {
                imageView.setBackgroundColor(ContextCompat.getColor(
                        imageView.getContext(),
                        R.color.colorPicLostBg));
            } else {
                imageView.setBackgroundResource(cover_bg_res);
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.img_pic_lost);
            return;
        }

        RequestOptions requestOptions = new RequestOptions();
        if (round_radius > 0) {
            List<Transformation> layers = new ArrayList<>();
            layers.add(new CenterCrop());
            layers.add(new RoundedCorners(SScreen.dp2Px(round_radius)));
            requestOptions = requestOptions.transform(new MultiTransformation(layers));
        }
        // The signature comes from SImageManager for this URI, so Glide reuses a cached image only
        // while that key stays the same.
        String sig = SImageManager.getInstance().getSignatureKey(uri);
        requestOptions = requestOptions.signature(new ObjectKey(sig));
        // A failure while building or starting the request is caught and passed to log, so it
        // never reaches the caller.
        try {
            Glide
                    .with(imageView.getContext())
                    .load(uri)
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        } catch (Exception e) {
            log(ExceptionText.format(e, new StringBuilder("Glide Exception: ")));
        }
    }

    public static void showImage(ImageView imageView, Uri uri, int loadingImgResId) {
        showImage(imageView, uri, 0, 0, loadingImgResId);
    }

    /**
     * Loads a URI that needs no resolving, with an optional placeholder shown while it loads; a
     * null URI gets the same lost-picture fallback as the raw-string form.
     */
    public static void showImage(ImageView imageView, Uri uri, int round_radius, int cover_bg_res, int placeholderResId) {
        if (imageView == null) return;

        if (uri == null) {
            if (cover_bg_res == 0) {
                imageView.setBackgroundColor(ContextCompat.getColor(
                        imageView.getContext(),
                        R.color.colorPicLostBg));
            } else {
                imageView.setBackgroundResource(cover_bg_res);
            }
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            imageView.setImageResource(R.drawable.img_pic_lost);
            return;
        }

        RequestOptions requestOptions = new RequestOptions();
        if (round_radius > 0) {
            List<Transformation> layers = new ArrayList<>();
            layers.add(new CenterCrop());
            layers.add(new RoundedCorners(SScreen.dp2Px(round_radius)));
            requestOptions = requestOptions.transform(new MultiTransformation(layers));
        }
        if (placeholderResId != 0) requestOptions = requestOptions.placeholder(placeholderResId);
        // The file's last-modified value from SFileManager is the cache signature, so after the
        // file changes the next call loads it again instead of reusing the cached image.
        long lastModified = SFileManager.getFileLastModified(imageView.getContext(), uri.toString());
        log("lastModified: " + lastModified);
        requestOptions = requestOptions.signature(new ObjectKey(lastModified));
        try {
            Glide
                    .with(imageView.getContext())
                    .load(uri)
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        } catch (Exception e) {
            log(ExceptionText.format(e, new StringBuilder("Glide Exception: ")));
        }
    }

    private static void log(String msg) {
    }
}
