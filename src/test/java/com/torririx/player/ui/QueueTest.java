/*
 * Covers the play queue through the UI. Files and folders are added from the file list by the
 * playlist button, a long press or a right swipe. The queue is reordered and pruned by drag,
 * swipe, remove and clear. The tests check that queue mode, the highlighted row, the root, and the
 * check marks persist across a restart. Each test builds its own tree with start, then compares
 * the model's queue in App.getState() against the visible queue rows.
 */
package com.torririx.player.ui;

import static com.torririx.player.Host.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torririx.player.App;
import com.torririx.player.R;
import com.torririx.player.model.FileQueue;
import com.torririx.player.model.FileTreeFilter;
import com.torririx.player.model.State;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;
    private RecyclerView files, queue;

    /**
     * Must run first in each test, because it sets both list fields that the other helpers read.
     */
    private void start(String... paths) throws Exception {
        activity = com.torririx.player.Host.start(tmp.getRoot().toPath(), paths);
        files = activity.findViewById(R.id.fileList);
        queue = activity.findViewById(R.id.queueList);
    }

    /**
     * Reads names from the model rather than the view, so the queue's order can be checked apart
     * from what the list shows.
     */
    private List<String> queued() {
        FileQueue queue = App.getState().getQueue();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < queue.size(); i++)
            names.add(queue.get(i).getName());
        return names;
    }

    private int colour(String row) {
        // Assumes the row background is a plain ColorDrawable; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) row(queue, row).getBackground()).getColor();
    }

    @Test
    public void addsByButtonLongPressAndSwipe() throws Exception {
        start("Music/A/a1.mp3", "Music/A/a2.mp3", "Music/B/b.mp3", "Music/c.mp3");
        // A long press queues a folder's files without starting the service, so service() is still
        // null.
        row(files, "A").findViewById(R.id.btnToPlaylist).performLongClick();
        idle(0);
        assertEquals(asList("a1.mp3", "a2.mp3"), queued());
        assertNull(service());
        // A plain click queues c.mp3 and starts it in queue mode, because it is appended after a1
        // and a2.
        row(files, "c.mp3").findViewById(R.id.btnToPlaylist).performClick();
        idle(0);
        assertEquals("c.mp3", service().getCurrent().getName());
        assertEquals(State.eMode.queue, App.getState().getMode());
        // A 400 px swipe to the right on folder B appends b.mp3 and jumps playback to it.
        drag(files, row(files, "B"), 400, 0);
        assertEquals(asList("a1.mp3", "a2.mp3", "c.mp3", "b.mp3"), queued());
        assertEquals("b.mp3", service().getCurrent().getName());
        assertEquals(asList("a1.mp3", "a2.mp3", "c.mp3", "b.mp3"), rows(queue));
    }

    @Test
    public void tappedRowPlaysTheQueueAndTheHighlightFollows() throws Exception {
        start("Music/A/a1.mp3", "Music/A/a2.mp3", "Music/A/a3.mp3");
        row(files, "A").findViewById(R.id.btnToPlaylist).performLongClick();
        // Tapping a queued row plays from that row, and only the current row carries the highlight
        // colour.
        row(queue, "a2.mp3").performClick();
        idle(0);
        assertEquals("a2.mp3", service().getCurrent().getName());
        int highlight = activity.getResources().getColor(R.color.highlight_color);
        assertEquals(highlight, colour("a2.mp3"));
        menu(activity, R.id.menu_next);
        assertEquals("a3.mp3", service().getCurrent().getName());
        assertEquals(highlight, colour("a3.mp3"));
        assertNotEquals(highlight, colour("a2.mp3"));
        // Stepping past the last entry leaves no current track rather than wrapping around.
        menu(activity, R.id.menu_next);
        assertNull(service().getCurrent());
    }

    @Test
    public void removesDragsAndClears() throws Exception {
        start("Music/A/a1.mp3", "Music/A/a2.mp3", "Music/B/b1.mp3", "Music/B/b2.mp3", "Music/c.mp3");
        // Queues a1, a2, b1, b2 and c in that order.
        for (String row : asList("A", "B", "c.mp3"))
            row(files, row).findViewById(R.id.btnToPlaylist).performLongClick();
        row(queue, "c.mp3").findViewById(R.id.btnRemove).performClick();
        // A 400 px swipe to the left removes b2 from the queue.
        drag(queue, row(queue, "b2.mp3"), -400, 0);
        assertEquals(asList("a1.mp3", "a2.mp3", "b1.mp3"), queued());
        // Dragging by the handle 2.5 row heights down moves a1 past a2 and b1 to the end.
        drag(queue, row(queue, "a1.mp3").findViewById(R.id.btnDrag), 0, 2.5f * row(queue, "a1.mp3").getHeight());
        assertEquals(asList("a2.mp3", "b1.mp3", "a1.mp3"), queued());
        row(queue, "a1.mp3").findViewById(R.id.btnRemove).performLongClick();
        // A long press on remove offers choices; option 1 is expected to leave only b1.
        choose(1);
        assertEquals(asList("b1.mp3"), rows(queue));
        activity.findViewById(R.id.btnQueueClear).performClick();
        assertEquals(asList(), queued());
        // Clearing empties the queue and hides the queue bar.
        assertEquals(View.GONE, activity.findViewById(R.id.llQueueBar).getVisibility());
    }

    @Test
    public void queueModeRootAndMarksSurviveARestart() throws Exception {
        start("Music/A/a1.mp3", "Music/A/a2.mp3", "Music/B/b.mp3", "Music/C/c.mp3");
        // Unchecking C leaves Music partly checked, which the restart must preserve as eMixed.
        row(files, "C").findViewById(R.id.checkBox).performClick();
        row(files, "A").findViewById(R.id.btnToPlaylist).performClick();
        idle(0);
        menu(activity, R.id.menu_next);
        // A long press on folder B switches to subdirs mode with B as root. The queue keeps
        // position 1, set by the earlier next from a1 to a2.
        row(files, "B").performLongClick();
        idle(0);
        restart(tmp.getRoot().toPath());
        assertEquals(asList("a1.mp3", "a2.mp3"), queued());
        assertEquals(1, App.getState().getQueue().getPosition());
        assertEquals(State.eMode.subdirs, App.getState().getMode());
        assertEquals(new File(tmp.getRoot(), "Music/B").toString(), App.getState().getRoot());
        assertEquals(FileTreeFilter.eFilter.eNone, App.getFilter().getState(new File(tmp.getRoot(), "Music/C").toString()));
        assertEquals(FileTreeFilter.eFilter.eMixed, App.getFilter().getState(new File(tmp.getRoot(), "Music").toString()));
    }
}
