/*
 * Drives MainActivity through Host as a user would, through the first-run dialogs, browsing,
 * search, filter check boxes and taps that start playback. After each step it checks the rows
 * shown or which file PlayerService reports as current, with a temporary folder as the device's
 * storage.
 */
package com.torririx.player.ui;

import static com.torririx.player.Host.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.torririx.player.App;
import com.torririx.player.R;
import com.torririx.player.model.State;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class FilesPageTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Path storage() {
        return tmp.getRoot().toPath();
    }

    private String playing() {
        return service().getCurrent().getName();
    }

    private void next(MainActivity activity, String... names) {
        for (String name : names) {
            menu(activity, R.id.menu_next);
            assertEquals(name, playing());
        }
    }

    @Test
    public void firstRunIncludesMusicOpensItAndShowsHelpOnce() throws Exception {
        files(tmp.getRoot(), "Music/a.mp3");
        MainActivity activity = launch(storage()).get();
        assertEquals(activity.getString(R.string.dlg_need_root_title), ((android.widget.TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        answer(true);
        // Yes on the root dialog opens Music at once; its rows start and end with "..", and the
        // help dialog shows next.
        assertEquals(asList("..", "a.mp3", ".."), rows(activity.findViewById(R.id.fileList)));
        assertTrue(dialog().isShowing());
        answer(true);
        // A second launch over the same storage shows no dialog and opens Music again, so both
        // answers were kept.
        MainActivity again = launch(storage()).get();
        assertFalse(dialog().isShowing());
        assertEquals(asList("..", "a.mp3", ".."), rows(again.findViewById(R.id.fileList)));
    }

    @Test
    public void browseOpensFoldersAndGoesUpByDotsAndBack() throws Exception {
        MainActivity activity = start(storage(), "Music/Rock/a.mp3", "Music/jazz/b.mp3", "Music/c.mp3", "Music/d.txt");
        RecyclerView list = activity.findViewById(R.id.fileList);
        // Folders come first and jazz sorts before Rock regardless of case; d.txt is not listed.
        assertEquals(asList("..", "jazz", "Rock", "c.mp3", ".."), rows(list));
        row(list, "Rock").performClick();
        assertEquals(asList("..", "a.mp3", ".."), rows(list));
        row(list, "..").performClick();
        row(list, "jazz").performClick();
        activity.onBackPressed();
        assertEquals(asList("..", "jazz", "Rock", "c.mp3", ".."), rows(list));
        // Back is pressed until the quit dialog shows, at most 50 times; by then the list is at
        // File.separator, and yes finishes the activity.
        for (int i = 0; i < 50 && !dialog().isShowing(); i++)
            activity.onBackPressed();
        assertEquals(File.separator, activity.getFilesPageController().mDir);
        answer(true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFiltersNamesAndCollapsingClearsIt() throws Exception {
        MainActivity activity = start(storage(), "Music/Rock/a.mp3", "Music/rap.mp3", "Music/jazz.mp3");
        MenuItem search = menu(activity).findItem(R.id.menu_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("R", false);
        RecyclerView list = activity.findViewById(R.id.fileList);
        // "R" keeps Rock and rap.mp3 and drops jazz.mp3, so the search ignores case; the ".." rows
        // stay.
        assertEquals(asList("..", "Rock", "rap.mp3", ".."), rows(list));
        search.collapseActionView();
        assertEquals(asList("..", "Rock", "jazz.mp3", "rap.mp3", ".."), rows(list));
    }

    @Test
    public void uncheckedFolderIsSkippedAndACheckedFileInItComesBack() throws Exception {
        MainActivity activity = start(storage(), "Music/A/a1.mp3", "Music/A/a2.mp3", "Music/B/b1.mp3", "Music/B/b2.mp3");
        RecyclerView list = activity.findViewById(R.id.fileList);
        // Music is included on the first run, so unchecking B excludes B while A stays covered.
        row(list, "B").findViewById(R.id.checkBox).performClick();
        row(list, "..").performClick();
        CheckBox music = row(list, "Music").findViewById(R.id.checkBox);
        assertTrue(music.isChecked());
        // With B excluded and A not, Music's box stays checked but is drawn at half alpha.
        assertEquals(0.5f, music.getAlpha(), 0);
        // Long tapping Music plays its tree from a1.mp3, and next skips B and wraps at Music.
        row(list, "Music").performLongClick();
        idle(0);
        assertEquals("a1.mp3", playing());
        next(activity, "a2.mp3", "a1.mp3");
        row(list, "Music").performClick();
        assertEquals(View.GONE, row(list, "B").findViewById(R.id.btnToPlaylist).getVisibility());
        row(list, "B").performClick();
        // Checking b2.mp3 brings it back inside the excluded B, so the walk from a1.mp3 now runs
        // a2.mp3, b2.mp3 and wraps to a1.mp3.
        row(list, "b2.mp3").findViewById(R.id.checkBox).performClick();
        next(activity, "a2.mp3", "b2.mp3", "a1.mp3");
    }

    @Test
    public void tappedFilePlaysAndNextPreviousCycleInItsFolder() throws Exception {
        MainActivity activity = start(storage(), "Music/A/x.mp3", "Music/A/y.mp3", "Music/A/z.mp3", "Music/w.mp3");
        RecyclerView list = activity.findViewById(R.id.fileList);
        row(list, "A").performClick();
        row(list, "y.mp3").performClick();
        idle(0);
        assertEquals("y.mp3", playing());
        assertEquals("y.mp3", activity.getTitle().toString());
        // Next goes to z.mp3 and wraps to x.mp3 without reaching w.mp3 in Music; previous from
        // x.mp3 wraps back to z.mp3.
        next(activity, "z.mp3", "x.mp3");
        menu(activity, R.id.menu_prev);
        assertEquals("z.mp3", playing());
    }

    @Test
    public void longTappedFolderPlaysItsTreeAndWrapsAtIt() throws Exception {
        MainActivity activity = start(storage(), "Music/A/a.mp3", "Music/A/C/c.mp3", "Music/A/D/d.mp3", "Music/B/b.mp3");
        row(activity.findViewById(R.id.fileList), "A").performLongClick();
        idle(0);
        // The walk of A starts at C/c.mp3, not a.mp3, then goes through D/d.mp3 and a.mp3 and
        // wraps back, never reaching B/b.mp3.
        assertEquals("c.mp3", playing());
        next(activity, "d.mp3", "a.mp3", "c.mp3");
    }

    @Test
    public void longTappedFileOffersItsParentsAndPlaysFromThePickedOne() throws Exception {
        MainActivity activity = start(storage(), "Music/A/B/x.mp3", "Music/A/y.mp3", "Music/z.mp3");
        RecyclerView list = activity.findViewById(R.id.fileList);
        row(list, "A").performClick();
        row(list, "B").performClick();
        row(list, "x.mp3").performLongClick();
        // The dialog offers three items; item 1 sets the mode to subdirs with Music/A as the root.
        assertEquals(3, dialog().getListView().getCount());
        choose(1);
        idle(0);
        assertEquals(State.eMode.subdirs, App.getState().getMode());
        assertEquals(new File(tmp.getRoot(), "Music/A").toString(), App.getState().getRoot());
        assertEquals("x.mp3", playing());
        // With Music/A as the root, next goes to A/y.mp3 and wraps to x.mp3 without reaching
        // Music/z.mp3.
        next(activity, "y.mp3", "x.mp3");
    }
}
