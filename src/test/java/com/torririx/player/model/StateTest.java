/*
 * Checks State.resolveNext and resolvePrev in each mode over a real folder tree in a temporary
 * folder, with m included in the application's filter before each test.
 */
package com.torririx.player.model;

import static org.junit.Assert.*;

import com.torririx.player.App;
import com.torririx.player.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Next and previous in each mode, over m/{a.mp3, b.mp3, X/{c.mp3, Y/d.mp3}, Z/e.mp3, n.txt}. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * App.getState and App.getFilter return the objects App.onCreate built, so set and the filter
     * marks go to the application's preferences.
     */
    private final State state = App.getState();
    private File m;

    @Before
    public void tree() throws Exception {
        m = tmp.newFolder("m");
        Host.files(m, "a.mp3", "b.mp3", "X/c.mp3", "X/Y/d.mp3", "Z/e.mp3", "n.txt");
        App.getFilter().set(m.toString(), true);
    }

    private void walk(boolean forward, String from, String... names) {
        File file = new File(m, from);
        for (String name : names) {
            file = forward ? state.resolveNext(file) : state.resolvePrev(file);
            assertEquals(name, file == null ? null : m.toPath().relativize(file.toPath()).toString());
        }
    }

    @Test
    public void currentCyclesThroughItsFolderOnly() throws Exception {
        // current ignores the root: it cycles through a.mp3 and b.mp3 only, never entering X or Z
        // nor playing n.txt, and a folder with one file gives that file again.
        state.set(State.eMode.current, null);
        walk(true, "a.mp3", "b.mp3", "a.mp3");
        walk(false, "a.mp3", "b.mp3");
        walk(true, "Z/e.mp3", "Z/e.mp3");
    }

    @Test
    public void subdirsWalksTheTreeDepthFirstAndWrapsAtTheRoot() {
        state.set(State.eMode.subdirs, m.toString());
        walk(true, "a.mp3", "b.mp3", "X/Y/d.mp3", "X/c.mp3", "Z/e.mp3", "a.mp3");
        walk(false, "a.mp3", "Z/e.mp3", "X/c.mp3", "X/Y/d.mp3", "b.mp3", "a.mp3");
        state.set(State.eMode.subdirs, new File(m, "X").toString());
        // With X as the root the walk never leaves X: after X/Y/d.mp3 it wraps to X/c.mp3.
        walk(true, "X/c.mp3", "X/Y/d.mp3", "X/c.mp3");
    }

    @Test
    public void subdirsSkipsExcludedFoldersAndFilesButNotIncludedFilesInThem() {
        App.getFilter().set(new File(m, "X").toString(), false);
        App.getFilter().set(new File(m, "b.mp3").toString(), false);
        state.set(State.eMode.subdirs, m.toString());
        walk(true, "a.mp3", "Z/e.mp3", "a.mp3");
        App.getFilter().set(new File(m, "X/c.mp3").toString(), true);
        // X/c.mp3 is played inside the excluded X because its own mark includes it.
        walk(true, "a.mp3", "X/c.mp3", "Z/e.mp3");
        App.getFilter().set(new File(m, "X").toString(), true);
        App.getFilter().set(new File(m, "X/c.mp3").toString(), false);
        App.getFilter().set(new File(m, "X/Y/d.mp3").toString(), false);
        state.set(State.eMode.subdirs, new File(m, "X").toString());
        // Including X drops the mark on X/c.mp3, and the two new exclusions leave nothing to play
        // under X, so the walk from X/c.mp3 ends with null.
        walk(true, "X/c.mp3", (String) null);
        // A path that is not on disk and lies outside the root also gives null.
        walk(false, "gone/f.mp3", (String) null);
    }

    @Test
    public void queueStopsPastEitherEnd() {
        FileQueue queue = state.getQueue();
        queue.addEntry(new Entry("X", new File(m, "X"), true), null, false);
        queue.setPosition(0);
        state.set(State.eMode.queue, m.toString());
        // In queue mode the file argument is not used: step(-1) from 0 gives null, then forward
        // steps reach X/c.mp3 at 1 and null, which leaves the position at 1.
        walk(false, "X/Y/d.mp3", (String) null);
        walk(true, "X/Y/d.mp3", "X/c.mp3", null);
        assertEquals(1, queue.getPosition());
    }
}
