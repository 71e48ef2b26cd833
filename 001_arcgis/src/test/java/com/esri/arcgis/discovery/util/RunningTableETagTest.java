/*
 * Exercises ETagUtil, which keeps one tag per name inside a folder. writeETag returns the tag it
 * stored. That tag can be read back, checked for existence, compared with a value, and deleted. A
 * later write for the same name must change the tag.
 */
package com.esri.arcgis.discovery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RunningTableETagTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eTagWriteReadCompareDelete() throws Exception {
        final String dir = tmp.getRoot().getPath();
        final long tag = ETagUtil.writeETag(dir, "svc");
        assertTrue(ETagUtil.eTagExists(dir, "svc"));
        assertEquals(tag, ETagUtil.readETag(dir, "svc"));
        assertTrue(ETagUtil.areETagsEqual(dir, "svc", tag));

        // The folder may be given with a trailing separator.
        ETagUtil.deleteETag(dir + File.separator, "svc");
        assertFalse(ETagUtil.eTagExists(dir, "svc"));
        // Once the tag is gone, the retrying read gives -1.
        assertEquals(-1, ETagUtil.readETagWithRetries(dir, "svc"));
    }

    @Test
    public void eTagCompareOnChangedTag() throws Exception {
        final String dir = tmp.getRoot().getPath();
        final long first = ETagUtil.writeETag(dir, "svc");
        // A short pause between the two writes, which must produce different tags.
        Thread.sleep(5);
        // The one-argument overload takes the folder and name already joined into a single path.
        final long second = ETagUtil.writeETag(new File(dir, "svc").getPath());
        assertNotEquals(first, second);
        assertFalse(ETagUtil.areETagsEqual(dir, "svc", first));
        assertTrue(ETagUtil.areETagsEqual(dir, "svc", second));
        // Comparing against a name with no tag gives false.
        assertFalse(ETagUtil.areETagsEqual(dir, "other", second));
    }
}
