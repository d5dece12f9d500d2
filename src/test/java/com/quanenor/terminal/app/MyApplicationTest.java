/*
 * Checks that Robolectric builds the manifest's application class, that the class's static
 * getInstance() returns that same object, and that the bold typeface differs from
 * Typeface.DEFAULT.
 */
package com.quanenor.terminal.app;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void comesUpFromTheManifestWithItsFonts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getInstance());
        assertNotEquals(Typeface.DEFAULT, MyApplication.getInstance().getBoldTypeface());
    }
}
