package com.velsadex.slib.account;

import com.velsadex.slib.info.SUserAcc;

/**
 * The current user of the app: the stored SUserAcc, always as last saved. current() is the one
 * instance, reloaded whenever any SUserAcc (this one or a fresh copy the login code saves) has
 * written the record since it was loaded. Meant for the main thread.
 */
public class SUsrAcc extends SUserAcc {
    private static SUsrAcc sCurrent;

    private SUsrAcc() {
    }

    /**
     * Names the record by the app's package; called in every activity's onCreate.
     */
    public static void init(String packageName) {
        // The namespace is set before current() so the first load reads this app's record.
        setNamespace(packageName);
        current();
    }

    /**
     * Never null; an empty user (id 0) when nobody is signed in.
     */
    public static SUsrAcc current() {
        if (sCurrent == null) sCurrent = new SUsrAcc();
        // loadedAt differs from writes() once any SUserAcc has saved since this load, so the
        // record is reloaded.
        if (sCurrent.loadedAt != writes()) sCurrent.load();
        return sCurrent;
    }

    public boolean noEmail() {
        return email == null || email.isEmpty();
    }

    /**
     * The name to show: the user name, else the email.
     */
    public String getShowName() {
        String name = getUname();
        // A null email with no user name gives "".
        return name.isEmpty() ? (email == null ? "" : email) : name;
    }
}
