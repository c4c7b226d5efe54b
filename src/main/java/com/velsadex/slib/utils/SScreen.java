package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;

/**
 * Display facts (size in px, density, layout direction) read by load(), dp/px conversion, and the
 * system bars: full screen, light status bar, and placeholder views sized to the bars.
 */
public abstract class SScreen {
    public static int screenWidth;
    public static int screenHeight;

    private static float sDensity = Resources.getSystem().getDisplayMetrics().density;
    private static boolean sIsRtl;

    public static void load(Context context) {
        if (context == null) return;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        sDensity = dm.density;
        sIsRtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static int dp2Px(float dp) {
        return Math.round(dp * sDensity);
    }

    public static float dpToPx(float dp) {
        return dp * sDensity;
    }

    public static float pxToDp(float px) {
        return px / sDensity;
    }

    public static boolean isRTL() {
        return sIsRtl;
    }

    public static void setFullscreen(Activity activity) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.hide(WindowInsetsCompat.Type.statusBars());
        controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /**
     * A light theme gets dark status bar icons.
     */
    public static void setStatusBarLightTheme(Activity activity, boolean light) {
        Window window = activity.getWindow();
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(light);
    }

    /**
     * Lets the layout reach under the status bar and a display cutout, and gives the view with
     * the given id (a stand-in for the status bar) the height of that top area.
     */
    public static void supportFixForCutout(SActivityBase activity, int statusBarViewId) {
        Window window = activity.getWindow();
        if (SBuild.isPie()) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        WindowCompat.setDecorFitsSystemWindows(window, false);
        fitBarHeight(activity.findViewById(statusBarViewId), true);
    }

    /**
     * Lets the layout reach under the navigation bar, and gives the view with the given id (a
     * stand-in for the navigation bar) the height of that bottom area.
     */
    public static void setupFakeNavigationBar(SActivityBase activity, int navBarViewId) {
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
        fitBarHeight(activity.findViewById(navBarViewId), false);
    }

    private static void fitBarHeight(View view, boolean top) {
        if (view == null) return;
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null) {
                lp.height = top ? bars.top : bars.bottom;
                v.setLayoutParams(lp);
            }
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
