/*
 * Checks SAppInfo's language tag and region for locales that have only a language, and for one
 * with a region. The default locale is restored afterwards.
 */
package com.velsadex.slib.info;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/**
 * Every screen reads the language and region on start (SRes.checkIn): locales with a language
 * only must not break it.
 */
@RunWith(RobolectricTestRunner.class)
public class SAppInfoTest {
    @Test
    public void languageOnlyLocales() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("sv"));
            // Swedish and plain Chinese both map to "en-us". With no country set, the region is
            // "".
            assertEquals("en-us", SAppInfo.getLang());
            assertEquals("", SAppInfo.getRegion());
            Locale.setDefault(new Locale("zh"));
            assertEquals("en-us", SAppInfo.getLang());
            Locale.setDefault(new Locale("fil"));
            // The three-letter "fil" maps to "tl-ph".
            assertEquals("tl-ph", SAppInfo.getLang());
            Locale.setDefault(Locale.TAIWAN);
            // Taiwan gives "zh-tw" and region "TW".
            assertEquals("zh-tw", SAppInfo.getLang());
            assertEquals("TW", SAppInfo.getRegion());
        } finally {
            Locale.setDefault(saved);
        }
    }
}
