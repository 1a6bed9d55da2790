/*
 * Holds the file browser's current directory and its entry list, and turns taps on entries into
 * navigation or playback. The constructor takes the start directory from the filter's top include,
 * sets it as the state root, loads the state and builds the first list. attachToView must run
 * before any navigation, because onDirChanged, focus and notifyDataSetChanged use the adapter and
 * list it creates. Each directory change rebuilds the entries from disk with the player's name
 * filter, refreshes the adapter, and scrolls to a named entry. Plain taps enter folders or play a
 * file in current mode; long taps play in subdirs mode, sometimes after asking the user to pick a
 * root folder.
 */
package com.torririx.player.ui.files;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torririx.player.App;
import com.torririx.player.R;
import com.torririx.player.model.Entry;
import com.torririx.player.model.State;
import com.torririx.player.model.strategy.StrategyFolder;
import com.torririx.player.service.PlayerService;
import com.torririx.player.ui.IPlayer;
import com.torririx.player.ui.MainActivity;
import com.torririx.player.utility.Files;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FilesPageController {
    /**
     * Current directory as a path string, with "/" for the top. The adapter reads it directly to
     * build checkbox lookup paths.
     */
    public String mDir = "/";
    private List<Entry> mEntries;
    private RecyclerView.Adapter<FileListItemAdapter.FileListItem> mFilesAdapter;
    private Activity mActivity;
    private RecyclerView mFilesList;
    private final IPlayer mPlayer;

    public FilesPageController(MainActivity activity) {
        mActivity = activity;
        mPlayer = activity;
        mDir = App.getFilter().getTopInclude();
        App.getState().setRoot(mDir);
        App.getState().load();
        mEntries = createEntries(mDir, activity.getFilesFilter());
    }

    /**
     * Keeps folders and playable files whose lower-cased name contains the filter. The filter
     * itself is not lower-cased, so an upper-case letter in it matches nothing. A missing path or
     * a non-directory returns an empty list with no ".." row. An exception, such as listFiles
     * returning null for an unreadable folder, is swallowed and the rows gathered so far are kept.
     */
    private static List<Entry> createEntries(String dir, String filter) {
        List<Entry> entries = new ArrayList<>();
        File folder = new File(dir);
        try {
            if (!(folder.exists() && folder.isDirectory()))
                return entries;
            File[] files = folder.listFiles();
            String item;
            for (File file : files) {
                item = file.getName();
                if ((0 != filter.length()) && !item.toLowerCase(Locale.getDefault()).contains(filter))
                    continue;
                if (file.isDirectory())
                    entries.add(new Entry(item, file, true));
                else if (PlayerService.isPlayable(file))
                    entries.add(new Entry(item, file, false));
            }
        } catch (Exception ignored) {
        }
        // The list is sorted before the ".." rows are added, so those rows stay at the ends.
        Collections.sort(entries);
        // Below the top level, ".." is appended at the end and also put first when the folder has
        // other rows. Example: a folder with three songs gives five rows ("..", three songs,
        // ".."), while an empty folder gives a single "..".
        if (!dir.equals("/")) {
            File parent = folder.getParentFile();
            if (entries.size() > 0)
                entries.add(0, new Entry("..", parent, true));
            entries.add(new Entry("..", parent, true));
        }
        return entries;
    }

    public void gotoDir(File folder)
    {
        String oldDir = mDir;
        mDir = folder.toString();
        if (0 == mDir.length())
            mDir = "/";
        // Any name filter is reset before the new directory is listed.
        mPlayer.resetFilter();
        // When moving up (the old path starts with the new one), focus goes to the folder just
        // left. Example: /music/a to /music focuses "a". Any other move uses "." to scroll to the
        // top.
        String newFocus = oldDir.startsWith(mDir) ? new File(oldDir).getName() : ".";
        onDirChanged(newFocus);
    }

    public void onDirChanged(String newFocus)
    {
        // The entries must be replaced before notifying, since the adapter reads getEntries when
        // it rebinds.
        mEntries = createEntries(mDir, mPlayer.getFilesFilter());
        mFilesAdapter.notifyDataSetChanged();
        focus(newFocus);
    }

    /**
     * A null name does nothing, "." scrolls to the top, and any other name scrolls to the first
     * row with that name. If no row has that name, the list is not scrolled.
     */
    private void focus(String newFocus) {
        if (null == newFocus)
            return;
        LinearLayoutManager llm = (LinearLayoutManager) mFilesList.getLayoutManager();
        if (newFocus.equals("."))
            llm.scrollToPositionWithOffset(0, 0);
        else {
            int i = 0;
            while (mEntries.size() != i) {
                if (mEntries.get(i).name.equals(newFocus)) {
                    llm.scrollToPositionWithOffset(i, 0);
                    break;
                }
                ++i;
            }
        }
    }

    public void attachToView(final RecyclerView filesList, IPlayer player) {
        // The adapter is created here, and the other methods depend on it existing.
        mFilesAdapter = new FileListItemAdapter(player);

        mFilesList = filesList;
        mFilesList.setHasFixedSize(true);
        mFilesList.setAdapter(mFilesAdapter);

        ItemTouchHelper.SimpleCallback itemTouchHelperCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
                    @Override
                    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                        Entry i = (Entry)(viewHolder.itemView.getTag());
                        // Swiping is disabled for untagged rows and ".." rows.
                        if ((null == i) || ("..".equals(i.name)))
                            return 0;
                        return super.getSwipeDirs(recyclerView, viewHolder);
                    }

                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                        return false;
                    }

                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                        // The list content does not change on a swipe, so the full refresh redraws
                        // the swiped row back in place before the entry is queued and played.
                        mFilesAdapter.notifyDataSetChanged();
                        Entry i = (Entry)(viewHolder.itemView.getTag());
                        if (null != i) {
                            mPlayer.getQueuePageController().addToQueue(i, true);
                        }
                    }
                };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(mFilesList);

        // The whole directory path is passed as the focus name, so it only scrolls if some entry
        // has exactly that name.
        onDirChanged(mDir);
    }

    public void notifyDataSetChanged()
    {
        mFilesAdapter.notifyDataSetChanged();
    }

    public boolean needFilesRoot()
    {
        // True for a null or empty directory, or for the bare separator.
        return (null == mDir) || mDir.isEmpty() || File.separator.equals(mDir);
    }

    public boolean goUp()
    {
        final File currentDirObject = new File(mDir);
        final File parentFile = currentDirObject.getParentFile();
        // At the filesystem top, getParentFile returns null, and false tells the caller nothing
        // happened.
        if (null != parentFile) {
            gotoDir(parentFile);
            return true;
        }
        return false;
    }

    public void focus(File file)
    {
        mDir = file.getParent();
        onDirChanged(file.getName());
    }

    public void play(File file, State.eMode newMode, String root)
    {
        mPlayer.play(file, newMode, root);
    }

    /**
     * Offers the parent folders as single choices, with the last one preselected. The pick is
     * turned into a root path and the file plays in subdirs mode under that root. Cancel plays
     * nothing.
     */
    private void handlePickRoot(File file, final String[] options, String currentTopInclude) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.dlg_pick_root_title);
        builder.setSingleChoiceItems(options, options.length - 1, (dialog, which) -> {
            dialog.dismiss();
            File root = Files.buildPath(options, currentTopInclude, which);
            play(file, State.eMode.subdirs, root.getAbsolutePath());
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    public boolean onLongTap(final File file)
    {
        if (file.isDirectory()) {
            // what happens with a folder on long tap
            final File f = StrategyFolder.playDirectory(file);
            if (null != f) {
                play(f, State.eMode.subdirs, file.toString());
                return true;
            } else
                return false;
        } else {
            // what happens with a file on long tap
            final String currentTopInclude = App.getFilter().getTopInclude();
            // Keeps the top include up to and including its last separator. Example: "/music/rock"
            // gives "/music/".
            final String root = currentTopInclude.substring(0, currentTopInclude.lastIndexOf(File.separator) + 1);
            final String[] options = Files.getParents(root, file);
            // With no parent options, the file plays directly with the full top include as its
            // root.
            if (null != options)
                handlePickRoot(file, options, root);
            else
                play(file, State.eMode.subdirs, App.getFilter().getTopInclude());
            return  true;
        }
    }

    public void onTap(File file)
    {
        if (file.isDirectory()) {
            gotoDir(file);
        } else
            play(file, State.eMode.current, null);
    }

    public List<Entry> getEntries()
    {
        // Returns the live list, which each directory change replaces with a new one.
        return mEntries;
    }
}
