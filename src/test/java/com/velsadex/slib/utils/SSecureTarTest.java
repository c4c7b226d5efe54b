/*
 * Packs one file with SSecureTar into memory, and create returns the code needed to unpack it. It
 * then extracts twice. First it uses that code plus one extra character, which must fail with
 * ERR_CRYPTO and write nothing. Then it uses the exact code, which must restore the file's
 * contents.
 */
package com.velsadex.slib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SSecureTarTest {
    @Test
    public void wrongCodeLeavesNoFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File src = new File(app.getFilesDir(), "a.txt");
        Files.write(src.toPath(), "data".getBytes());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String code = SSecureTar.create(app, out, Collections.singletonList(src));
        assertNotNull(code);

        File dest = new File(app.getFilesDir(), "out");
        // The outcome is read from getLastErr right after the call. A wrong code must not leave
        // even a partial a.txt behind.
        SSecureTar.extract(app, dest.getPath(), new ByteArrayInputStream(out.toByteArray()), code + "x");
        assertEquals(SSecureTar.ERR_CRYPTO, SSecureTar.getLastErr());
        assertFalse(new File(dest, "a.txt").exists());

        // A fresh stream over the same bytes, because the first extract already read the first
        // one.
        SSecureTar.extract(app, dest.getPath(), new ByteArrayInputStream(out.toByteArray()), code);
        assertEquals("data", new String(Files.readAllBytes(new File(dest, "a.txt").toPath())));
    }
}
