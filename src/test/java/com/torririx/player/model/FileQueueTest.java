/*
 * Checks that FileQueue keeps its position on the playing file while files are removed and moved,
 * over plain paths that need not exist on disk.
 */
package com.torririx.player.model;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The position stays on the playing file through edits. */
@RunWith(RobolectricTestRunner.class)
public class FileQueueTest {
    private final FileQueue queue = new FileQueue();

    /** Queues /m/A/a, /m/A/b, /m/B/c, /m/d, /m/A/e and plays the one at position. */
    private void fill(int position) {
        // With andPlay false the null context is never used.
        for (String path : new String[] {"/m/A/a", "/m/A/b", "/m/B/c", "/m/d", "/m/A/e"})
            queue.addEntry(new Entry("", new File(path), false), null, false);
        queue.setPosition(position);
    }

    @Test
    public void removeKeepsThePlayingFileOrFallsBackToTheOneBefore() {
        // From [a,b,c,d,e] on c at 2: removing index 4 keeps 2, index 0 moves it to 1, and
        // removing c itself at 1 drops it to 0 on b, so step(1) gives d.
        fill(2);
        queue.remove(4);
        assertEquals("c", queue.getCurrent().getName());
        queue.remove(0);
        assertEquals("c", queue.getCurrent().getName());
        queue.remove(1);
        assertEquals("b", queue.getCurrent().getName());
        assertEquals("d", queue.step(1).getName());
    }

    @Test
    public void removeInTakesEveryFileBelowTheFolder() {
        fill(3);
        queue.removeIn(new File("/m/A"));
        assertEquals(2, queue.size());
        assertEquals("d", queue.getCurrent().getName());
        queue.removeIn(new File("/m"));
        assertTrue(queue.isEmpty());
        assertNull(queue.getCurrent());
    }

    @Test
    public void moveCarriesThePlayingFileOrShiftsPastIt() {
        fill(2);
        // c moves from 2 to 0 with the position; d moving from 3 to 0 pushes c to 1; d moving from
        // 0 to 4 pulls c back to 0.
        queue.move(2, 0);
        assertEquals(0, queue.getPosition());
        queue.move(3, 0);
        assertEquals(1, queue.getPosition());
        queue.move(0, 4);
        assertEquals(0, queue.getPosition());
        assertEquals("c", queue.getCurrent().getName());
        assertEquals("d", queue.get(4).getName());
    }
}
