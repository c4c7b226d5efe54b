/*
 * Launches the app as the phone does and records what each tab shows. It starts LaunchActivity
 * from the launcher intent, asserts it hands over to MainActivity, and builds MainActivity from
 * that handed-over intent. It then clicks each visible bottom-bar tab in turn. For each one it
 * checks that the page index matches the tab's position among visible tabs, prints the texts on
 * screen and writes a PNG of the window, drawn with native graphics. The test passes only if
 * exactly three tabs are visible.
 */
package com.pridator.period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.WithServer;

/**
 * The start command (README): launches the app the way the phone does, LaunchActivity from the
 * launcher intent, follows it to MainActivity, opens each tab, prints what it shows and writes a
 * screenshot per tab to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends WithServer {
    @Test
    public void launcherReachesMainActivityWithItsThreeTabs() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is the same intent the home screen's launcher uses to start the app.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<LaunchActivity> launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // Peek leaves the intent in place. Whatever MainActivity opened on top, such as a guide,
        // is only printed, not asserted.
        Intent guide = shadowOf(main).peekNextStartedActivity();
        if (guide != null) System.out.println("Opened on top: " + guide.getComponent().getShortClassName());

        LinearLayout nav = main.findViewById(com.velsadex.slib.R.id.slib_avt_lay_nav);
        List<String> tabs = new ArrayList<>();
        // Hidden tabs are skipped, so the expected page index is the tab's position among visible
        // tabs: the first visible tab must be page 0.
        for (int i = 0; i < nav.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) nav.getChildAt(i);
            if (tab.getVisibility() != View.VISIBLE) continue;
            tab.performClick();
            ShadowLooper.idleMainLooper();
            // Child 1 of each tab holds its label. The label names the tab in the output and in
            // the screenshot file name.
            String name = ((TextView) tab.getChildAt(1)).getText().toString();
            tabs.add(name);
            assertEquals(tabs.size() - 1, main.getCurPageIndex());
            List<String> texts = new ArrayList<>();
            visibleTexts(main.getWindow().getDecorView(), texts);
            File png = screenshot(main.getWindow().getDecorView(), "tab" + tabs.size() + "-" + name);
            System.out.println("Tab '" + name + "' shows " + texts + " -> " + png);
        }
        // Exactly three visible tabs must have been visited.
        assertEquals(3, tabs.size());
    }

    private static void visibleTexts(View v, List<String> out) {
        // Skips any subtree that is not shown or has no visible area on screen, so only text a
        // user could see is collected.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (!t.isEmpty()) out.add(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) visibleTexts(g.getChildAt(i), out);
        }
    }

    private static File screenshot(View decor, String name) throws Exception {
        // The bitmap matches the window size. Bitmap.createBitmap throws if the window has not
        // been laid out to a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The screenshot.dir system property overrides the default folder. mkdirs creates it if
        // missing.
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty file means the image failed to compress.
        assertTrue(png.length() > 0);
        return png;
    }
}
