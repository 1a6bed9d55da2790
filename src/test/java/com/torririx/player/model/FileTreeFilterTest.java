/*
 * Checks FileTreeFilter's nearest-mark rule, its eMixed state and getTopInclude, on paths under a
 * temporary folder.
 */
package com.torririx.player.model;

import static com.torririx.player.model.FileTreeFilter.eFilter.*;
import static org.junit.Assert.*;

import com.torririx.player.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileTreeFilterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final FileTreeFilter filter = new FileTreeFilter(RuntimeEnvironment.getApplication());

    private String path(String name) {
        return new File(tmp.getRoot(), name).toString();
    }

    @Test
    public void nearestMarkDecidesAndDifferentMarksBelowMakeMixed() {
        assertEquals(eNone, filter.getState(path("m")));
        filter.set(path("m"), true);
        filter.set(path("m/x"), false);
        filter.set(path("m/x/f.mp3"), true);
        // m is covered by its own true mark but has m/x false below, and m/x is false with
        // m/x/f.mp3 true below, so both read eMixed.
        assertEquals(eMixed, filter.getState(path("m")));
        assertEquals(eMixed, filter.getState(path("m/x")));
        assertEquals(eAll, filter.getState(path("m/x/f.mp3")));
        assertEquals(eNone, filter.getState(path("m/x/g.mp3")));
        assertEquals(eAll, filter.getState(path("m/y")));
        // tmp/mx starts with the same characters as tmp/m but is not below it, so nothing covers
        // it.
        assertEquals(eNone, filter.getState(path("mx")));
        // Setting m again drops the marks below it, so g.mp3 and m are included with nothing
        // differing below.
        filter.set(path("m"), true);
        assertEquals(eAll, filter.getState(path("m/x/g.mp3")));
        assertEquals(eAll, filter.getState(path("m")));
    }

    @Test
    public void topIncludeHoldsEveryIncludedPath() throws Exception {
        assertEquals(File.separator, filter.getTopInclude());
        // f.mp3 has to exist: getTopInclude swaps a path for its folder only when isFile is true,
        // giving m/a/b.
        Host.files(tmp.getRoot(), "m/a/b/f.mp3", "m/c/");
        filter.set(path("m/a/b/f.mp3"), true);
        assertEquals(path("m/a/b"), filter.getTopInclude());
        filter.set(path("m/a"), true);
        assertEquals(path("m/a"), filter.getTopInclude());
        filter.set(path("m/c"), true);
        // The excluded m/d is skipped, and climbing from m/a or m/c stops at m, their deepest
        // common folder.
        filter.set(path("m/d"), false);
        assertEquals(path("m"), filter.getTopInclude());
        // Setting m false clears every mark below it, leaving nothing included.
        filter.set(path("m"), false);
        assertEquals(File.separator, filter.getTopInclude());
    }
}
