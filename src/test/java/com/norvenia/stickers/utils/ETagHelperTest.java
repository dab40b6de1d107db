/*
 * Checks that ETagHelper.computeMd5 hashes a file's bytes to lowercase hex and gives null when the
 * file cannot be read.
 */
package com.norvenia.stickers.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

/** The sticker loader compares a downloaded file's MD5 with the server's ETag. */
public class ETagHelperTest {

    @Test
    public void md5OfAFileIsLowercaseHexAndNullWhenUnreadable() throws Exception {
        File f = File.createTempFile("sticker", ".png");
        f.deleteOnExit();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write("abc".getBytes("UTF-8"));
        }
        // The expected value is the standard MD5 digest of the three UTF-8 bytes of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", ETagHelper.computeMd5(f));
        // No file is ever created at this path, so the missing file serves as an unreadable one.
        assertNull(ETagHelper.computeMd5(new File(f.getPath() + ".missing")));
    }
}
