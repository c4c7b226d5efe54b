/*
 * Runs the account screens end to end against the local server that WithServer provides.
 * AccountFlow drives clicks, typing and screen changes, and AccountRoutes gives the mailed codes
 * and the stored accounts. The tests cover sign-up, log-in and their refusals, renaming, logging
 * out, changing password and email, the phone and cancellation screens, and the check-in run on a
 * resume. Server answers arrive asynchronously, so every check of a reply goes through
 * AccountFlow.waitFor rather than asserting right after a click. SUsrAcc.current() is the locally
 * saved account the app reads; tests edit and save it to force refreshes.
 */
package com.velsadex.slib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SEncryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.AccountRoutes;
import standin.WithServer;

/**
 * The account from the Me tab's header against the stand-in server: each test signs up its own
 * address, so the order does not matter.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends WithServer {
    @Test
    public void registerAndLogInShowsTheUser() throws Exception {
        AccountFlow f = new AccountFlow();
        f.signUp("ann@example.com", "secret1");
        // The shown name is the part of the address before the @, both on screen and in the saved
        // account.
        assertEquals("ann", f.text(R.id.slib_login_tv_name));
        assertEquals("ann", SUsrAcc.current().getShowName());
    }

    @Test
    public void wrongCodeAndWrongPasswordRefusedWithTheirMessages() throws Exception {
        AccountFlow f = new AccountFlow();
        f.click(R.id.slib_login_lay_body);
        Activity login = f.open(SLoginActivity.class);
        f.click(R.id.slib_login_stb_register);
        Activity reg = f.open(SRegisterActivity.class);
        f.type(R.id.slib_reg_ste_email, "bob@example.com");
        f.click(R.id.slib_reg_stb_register);
        AccountFlow.waitFor(() -> reg.findViewById(R.id.slib_reg_lay_vcode).isShown());
        // Appending a digit makes the code wrong, so registration fails and the server keeps no
        // account.
        f.type(R.id.slib_reg_ste_vcode, AccountRoutes.lastCode("bob@example.com") + "0");
        f.type(R.id.slib_reg_ste_password, "secret1");
        f.type(R.id.slib_reg_ste_repeat, "secret1");
        f.click(R.id.slib_reg_stb_register);
        AccountFlow.waitFor(() -> !f.text(R.id.slib_reg_stv_err).isEmpty());
        assertEquals(reg.getString(R.string.slib_register_fail), f.text(R.id.slib_reg_stv_err));
        assertNull(AccountRoutes.account("bob@example.com"));
        // The same screen then accepts the right code; the password fields still hold what was
        // typed.
        f.type(R.id.slib_reg_ste_vcode, AccountRoutes.lastCode("bob@example.com"));
        f.click(R.id.slib_reg_stb_register);
        AccountFlow.waitFor(reg::isFinishing);
        // Back hands the register result to the login screen, which is on top again.
        f.back();

        // A password other than the registered one: log-in is refused, the screen stays open and
        // no account is saved.
        f.type(R.id.slib_login_ste_password, "secret2");
        f.click(R.id.slib_login_stb_login);
        AccountFlow.waitFor(() -> !f.text(R.id.slib_login_stv_err).isEmpty());
        assertEquals(login.getString(R.string.slib_login_fail), f.text(R.id.slib_login_stv_err));
        assertFalse(login.isFinishing());
        assertTrue(SUsrAcc.current().isEmpty());
        // The right password on the same login screen then logs in.
        f.logIn("secret1");
        assertEquals("bob", f.text(R.id.slib_login_tv_name));
    }

    @Test
    public void accountInfoSavesTheNameOnTheServerAndLogsOut() throws Exception {
        AccountFlow f = new AccountFlow();
        f.signUp("cat@example.com", "secret1");
        f.click(R.id.slib_login_lay_body);
        f.open(SAccInfoActivity.class);
        assertEquals("cat", f.text(R.id.slib_aia_tv_nickname));
        f.click(R.id.slib_aia_lay_nickname);
        f.open(STextInputActivity.class);
        f.type(R.id.slib_tia_et_text, "Cathy");
        // OK closes the text input, and back hands its text to the account info screen.
        f.click(R.id.slib_tia_stb_ok);
        f.back();
        // The new name shows at once, before the server has stored it, so the server side is
        // waited for separately.
        assertEquals("Cathy", f.text(R.id.slib_aia_tv_nickname));
        AccountFlow.waitFor(() -> "Cathy".equals(AccountRoutes.account("cat@example.com").get("uname")));

        f.click(R.id.slib_aia_stb_logout);
        // Idles the logout's own 100 ms so the screen has finished before back checks that it is
        // finishing.
        AccountFlow.later(100);
        f.back();
        assertTrue(SUsrAcc.current().isEmpty());
        // Once logged out, the header shows the log-in prompt instead of a name.
        assertEquals(f.main().getString(R.string.slib_login), f.text(R.id.slib_login_tv_name));
    }

    @Test
    public void securityCenterChangesPasswordAndEmailThenCancels() throws Exception {
        AccountFlow f = new AccountFlow();
        f.signUp("dan@example.com", "secret1");
        f.click(R.id.slib_login_lay_body);
        f.open(SAccInfoActivity.class);
        f.click(R.id.slib_aia_lay_security_center);
        f.open(SSecurityCenterActivity.class);
        assertEquals("dan@example.com", f.text(R.id.slib_secc_tv_email));

        f.click(R.id.slib_secc_lay_password);
        f.open(SFindPasswordActivity.class);
        // The first step asks for a code for the account's own address; the second sends that code
        // with the new password.
        f.step(R.id.slib_fpwd_stb_find_pass, R.string.slib_login_get_vcode_done);
        f.type(R.id.slib_fpwd_ste_vcode, AccountRoutes.lastCode("dan@example.com"));
        f.type(R.id.slib_fpwd_ste_password, "secret2");
        f.type(R.id.slib_fpwd_ste_repeat, "secret2");
        f.step(R.id.slib_fpwd_stb_find_pass, R.string.slib_login_modifying_done);
        f.back();
        // The server stores the MD5 of the password, so the test compares against SEncryption.md5
        // of the new one.
        assertEquals(SEncryption.md5("secret2"), AccountRoutes.account("dan@example.com").get("pwd"));

        // As a user would, look at the screen until its refresh (users/getInfo) has come in.
        SUsrAcc.current().uname = "";
        SUsrAcc.current().save();
        f.click(R.id.slib_secc_lay_email);
        f.open(SModifyEmailActivity.class);
        AccountFlow.waitFor(() -> "dan".equals(SUsrAcc.current().uname));
        f.click(R.id.slib_meml_stb_modify_email);
        AccountFlow.later(20);
        // Code for the old address, verify it, then the new address, its code, and binding it;
        // each step waits for its own done text.
        f.step(R.id.slib_meml_stb_modify_email, R.string.slib_login_get_vcode_done);
        f.type(R.id.slib_meml_ste_vcode, AccountRoutes.lastCode("dan@example.com"));
        f.step(R.id.slib_meml_stb_modify_email, R.string.slib_login_verify_email_done);
        f.type(R.id.slib_meml_ste_new_email, "dan2@example.com");
        f.step(R.id.slib_meml_stb_modify_email, R.string.slib_login_get_vcode_done);
        f.type(R.id.slib_meml_ste_new_vcode, AccountRoutes.lastCode("dan2@example.com"));
        f.step(R.id.slib_meml_stb_modify_email, R.string.slib_login_bind_email_done);
        f.back();
        assertEquals("dan2@example.com", f.text(R.id.slib_secc_tv_email));
        // The server now keeps the account under the new address only.
        assertNull(AccountRoutes.account("dan@example.com"));

        f.click(R.id.slib_secc_lay_phone);
        f.open(SModifyPhoneActivity.class);
        // The phone screen is only opened and closed with its back key.
        f.click(R.id.slib_mpho_sib_back);
        f.back();

        f.click(R.id.slib_secc_lay_cancellation);
        Activity canc = f.open(SCancellationActivity.class);
        assertEquals("dan2@example.com", f.text(R.id.slib_canc_tv_email));
        // The first cancel click asks for a code, which shows the code field.
        f.click(R.id.slib_canc_stb_cancel);
        AccountFlow.waitFor(() -> canc.findViewById(R.id.slib_canc_lay_vcode).isShown());
        f.type(R.id.slib_canc_ste_vcode, AccountRoutes.lastCode("dan2@example.com"));
        f.click(R.id.slib_canc_stb_cancel);
        AccountFlow.waitFor(canc::isFinishing);
        // Three backs: the cancellation screen, then the security centre and the account info
        // screen, each of which must have finished itself, since back asserts it.
        f.back();
        f.back();
        f.back();
        assertNull(AccountRoutes.account("dan2@example.com"));
        assertEquals(f.main().getString(R.string.slib_login), f.text(R.id.slib_login_tv_name));
    }

    @Test
    public void checkInRefreshesTheUserAndClearsAnExpiredOne() throws Exception {
        AccountFlow f = new AccountFlow();
        f.signUp("eve@example.com", "secret1");
        SUsrAcc.current().uname = "";
        SUsrAcc.current().save();
        // The last query time is reset to 0 before each resume; the waits after it expect that
        // resume to query the server.
        SConfigsBase.setLastQueryStatTime(0);
        f.pauseResume();
        AccountFlow.waitFor(() -> "eve".equals(SUsrAcc.current().uname));

        // With a token the server does not know, the check-in clears the saved account.
        SUsrAcc.current().token = "expired";
        SUsrAcc.current().save();
        SConfigsBase.setLastQueryStatTime(0);
        f.pauseResume();
        AccountFlow.waitFor(() -> SUsrAcc.current().isEmpty());

        // A screen that needs the account, as its flag asks before the base onCreate, then closes.
        SConfigsBase.setLastQueryStatTime(0);
        // No account is logged in now, so a screen that needs one finishes during setup.
        assertTrue(Robolectric.buildActivity(AccountScreen.class).setup().get().isFinishing());
    }

    public static class AccountScreen extends SActivityBase {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            needAccActivity = true;
            super.onCreate(savedInstanceState);
        }
    }
}
