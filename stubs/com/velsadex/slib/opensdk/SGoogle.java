/*
 * Stand-in for the library's Google bridge (Google sign-in), which is not rebuilt: sign-in is not
 * available, so there is never a Google session and logout has nothing to end.
 */
package com.velsadex.slib.opensdk;

import com.velsadex.slib.activity.SActivityBase;

public class SGoogle {
    private SGoogle() {
    }

    public static void logout(SActivityBase activity) {
    }
}
