package com.velsadex.slib.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.velsadex.slib.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AccountRoutes;
import standin.StandInServer;

/**
 * The account from the Me tab's header against the stand-in server: each test signs up its own
 * address, so the order does not matter.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static StandInServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = StandInServer.startForApp();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Test
    public void registerAndLogInShowsTheUser() throws Exception {
        AccountFlow f = new AccountFlow();
        f.signUp("ann@example.com", "secret1");
        assertEquals("ann", f.text(R.id.slib_login_tv_name));
        assertEquals("ann", SUsrAcc.current().getShowName());
    }

    @Test
    public void wrongPasswordRefusedWithItsMessage() throws Exception {
        AccountFlow f = new AccountFlow();
        f.signUp("bob@example.com", "secret1");
        f.logOut();
        assertEquals(f.main().getString(R.string.slib_login), f.text(R.id.slib_login_tv_name));

        f.click(R.id.slib_login_lay_body);
        Activity login = f.open(SLoginActivity.class);
        f.type(R.id.slib_login_ste_email, "bob@example.com");
        f.type(R.id.slib_login_ste_password, "secret2");
        f.click(R.id.slib_login_stb_login);
        AccountFlow.waitFor(() -> !f.text(R.id.slib_login_stv_err).isEmpty());
        assertEquals(login.getString(R.string.slib_login_fail), f.text(R.id.slib_login_stv_err));
        assertFalse(login.isFinishing());
        assertFalse(AccountRoutes.account("bob@example.com").isEmpty());
        f.logIn("secret1");
        assertEquals("bob", f.text(R.id.slib_login_tv_name));
    }
}
