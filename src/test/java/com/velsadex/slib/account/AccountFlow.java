package com.velsadex.slib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pridator.period.MainActivity;
import com.velsadex.slib.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import standin.AccountRoutes;

/**
 * Drives the app as a user would: MainActivity on its Me tab, and the screens opened from there,
 * each started from the intent its parent started and closed with its result delivered back.
 */
public class AccountFlow {
    /**
     * The top of mStack is the current screen and the bottom is MainActivity. mIntents holds the
     * starting intent of each screen above it, so it is always one shorter.
     */
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final Deque<Intent> mIntents = new ArrayDeque<>();

    public AccountFlow() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        while (shadowOf(main.get()).getNextStartedActivity() != null) ; // the first-run guide
        mStack.push(main);
        ViewGroup nav = main.get().findViewById(R.id.slib_avt_lay_nav);
        for (int i = 0, shown = 0; i < nav.getChildCount(); i++)
            if (nav.getChildAt(i).getVisibility() == View.VISIBLE && shown++ == 2) nav.getChildAt(i).performClick();
        ShadowLooper.idleMainLooper();
    }

    public Activity top() {
        return mStack.peek().get();
    }

    public MainActivity main() {
        // The bottom of the stack is always the MainActivity pushed in the constructor.
        return (MainActivity) mStack.peekLast().get();
    }

    /** The screen the top one started, now on top. */
    public <T extends Activity> T open(Class<T> cls) {
        ActivityController<? extends Activity> parent = mStack.peek();
        // Consumes the intent the parent started. It must be for cls.
        Intent intent = shadowOf(parent.get()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Parent pause, child start, then parent stop: the order Android uses when one screen
        // opens another.
        parent.pause();
        ActivityController<T> child = Robolectric.buildActivity(cls, intent).setup();
        parent.stop();
        mStack.push(child);
        mIntents.push(intent);
        ShadowLooper.idleMainLooper();
        return child.get();
    }

    /** The top screen has finished: its result goes back to the one below, which resumes. */
    public void back() {
        ActivityController<? extends Activity> child = mStack.pop();
        // back() is only for a screen that has finished itself.
        assertTrue(child.get().isFinishing());
        ActivityController<? extends Activity> parent = mStack.peek();
        child.pause();
        // The result goes back with the intent that started the child, so the parent can match its
        // request.
        shadowOf(parent.get()).receiveResult(mIntents.pop(), shadowOf(child.get()).getResultCode(),
                shadowOf(child.get()).getResultIntent());
        parent.restart().resume();
        // The child is stopped and destroyed only after the parent has resumed.
        child.stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The top screen goes to the background and comes back. */
    public void pauseResume() {
        mStack.peek().pause().resume();
        ShadowLooper.idleMainLooper();
    }

    public void click(int id) {
        top().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    public void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    public String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** Runs the main thread until the server's answer has been handled. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s of real time for the server to answer. Each round
        // idles the looper so posted callbacks run. The final assert fails on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Idles the main thread for a screen's own delay (no real time passes). */
    public static void later(long ms) {
        // Only the looper clock moves, so delayed posts run at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A button whose server call, once answered, shows its done text and moves on 2 s later. */
    public void step(int button, int doneText) throws InterruptedException {
        click(button);
        // The button's own text changes to the done string once the answer is handled.
        waitFor(() -> text(button).equals(top().getString(doneText)));
        later(2000);
    }

    /** Registers through the login screen's link (verify code from the mailbox), then logs in. */
    public void signUp(String email, String pwd) throws InterruptedException {
        click(R.id.slib_login_lay_body);
        open(SLoginActivity.class);
        click(R.id.slib_login_stb_register);
        Activity reg = open(SRegisterActivity.class);
        type(R.id.slib_reg_ste_email, email);
        click(R.id.slib_reg_stb_register);
        waitFor(() -> reg.findViewById(R.id.slib_reg_lay_vcode).isShown());
        // The code the server sent to that address.
        type(R.id.slib_reg_ste_vcode, AccountRoutes.lastCode(email));
        type(R.id.slib_reg_ste_password, pwd);
        type(R.id.slib_reg_ste_repeat, pwd);
        click(R.id.slib_reg_stb_register);
        waitFor(reg::isFinishing);
        // Registration finished itself. The login screen below now holds the new address.
        back();
        assertEquals(email, text(R.id.slib_login_ste_email));
        logIn(pwd);
    }

    /** On the login screen: the password, then back on the Me tab. */
    public void logIn(String pwd) throws InterruptedException {
        Activity login = top();
        type(R.id.slib_login_ste_password, pwd);
        click(R.id.slib_login_stb_login);
        waitFor(login::isFinishing);
        back();
    }

    /** From the Me tab: account info, log out, back on the Me tab. */
    public void logOut() {
        click(R.id.slib_login_lay_body);
        open(SAccInfoActivity.class);
        click(R.id.slib_aia_stb_logout);
        // 100 ms of looper time before back(), which asserts the screen has finished.
        later(100);
        back();
    }
}
