package com.velsadex.slib.activity;

/**
 * Marks an activity whose resume skips the ad controller's beforeResume and the resume checks
 * (password, notification permission, scoring, pay and ads).
 */
public interface SIgnoreResumeCheck {
}
