/*
 * Binds the file browser's entries to rows of a RecyclerView. The adapter keeps no list of its
 * own: each count and each bind read the controller's current entry list, so the controller must
 * notify the adapter after replacing that list. The constructor builds five listeners once, and
 * every row shares them. Each listener finds its Entry through the tag that bind puts on the view.
 * Row taps go to the files page controller, the add button goes to the queue controller, and
 * checkbox changes are written to the app's filter. Row backgrounds mark the played file and the
 * folders that contain it.
 */
package com.torririx.player.ui.files;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torririx.player.App;
import com.torririx.player.R;
import com.torririx.player.model.Entry;
import com.torririx.player.model.FileTreeFilter;
import com.torririx.player.ui.IPlayer;
import com.torririx.player.ui.queue.QueueController;
import com.torririx.player.utility.Files;

import java.io.File;

public class FileListItemAdapter extends RecyclerView.Adapter<FileListItemAdapter.FileListItem> {

    private final IPlayer mPlayer;
    private final FilesPageController mFilesPageController;

    /**
     * Shared by all rows; each learns which entry it acts on from the tag of the view it fires on,
     * and does nothing when that tag is null.
     */
    private final View.OnClickListener mOnListClick;
    private final View.OnLongClickListener mOnListLongClick;
    private final View.OnClickListener mAddToPlaylist;
    private final View.OnLongClickListener mAddToPlaylistThere;
    private final CompoundButton.OnCheckedChangeListener mOnCBClick;


    public FileListItemAdapter (IPlayer player)
    {
        mPlayer = player;
        // Both controllers are fetched once here, so the player must already hold them when the
        // adapter is built.
        mFilesPageController = mPlayer.getFilesPageController();
        final QueueController queuePageController = mPlayer.getQueuePageController();

        // A plain tap is passed to the files controller, which opens a folder or plays a file.
        mOnListClick = view -> {
            Entry i = (Entry)view.getTag();
            if (null != i)
                mFilesPageController.onTap(i.file);
        };

        // Returns the controller's answer, so a long tap the controller could not act on is
        // reported as not consumed.
        mOnListLongClick = view -> {
            Entry i = (Entry)view.getTag();
            if (null == i)
                return false;
            return mFilesPageController.onLongTap(i.file);
        };

        // A click adds the entry to the queue and starts playing it (andPlay is true).
        mAddToPlaylist = view -> {
            Entry i = (Entry)view.getTag();
            if (null != i)
                queuePageController.addToQueue(i, true);
        };

        // A long click adds the entry without playing it, and it always consumes the event, even
        // when the tag is null.
        mAddToPlaylistThere = view -> {
            Entry i = (Entry)view.getTag();
            if (null != i)
                queuePageController.addToQueue(i, false);
            return true;
        };

        // Records the new checked state in the filter, keyed by the entry's full path string.
        mOnCBClick = (button, isChecked) -> {
            button.setBackgroundColor(button.getResources().getColor(android.R.color.transparent));
            Entry entry = (Entry) button.getTag();
            if (null != entry)
                App.getFilter().set(entry.file.toString(), isChecked);
        };
    }


    @Override
    @NonNull
    public FileListItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_playlist_entry, parent, false);
        // Row listeners are attached once per inflated view; they stay correct after recycling
        // because they read the tag, which bind updates.
        v.setOnClickListener(mOnListClick);
        v.setOnLongClickListener(mOnListLongClick);
        return new FileListItem(v);
    }

    @Override
    public void onBindViewHolder(@NonNull FileListItem holder, int position)
    {
        // The position indexes the controller's list directly, so it must be the same list whose
        // size getItemCount reported.
        Entry item = mFilesPageController.getEntries().get(position);
        holder.bind(item,
                mPlayer.getPlayedFile(),
                this);
    }

    @Override
    public int getItemCount() {
        return mFilesPageController.getEntries().size();
    }


    static class FileListItem extends RecyclerView.ViewHolder {
        private final TextView name;
        private final CheckBox cb;
        private final ImageButton addBtn;

        FileListItem(View itemView) {
            super(itemView);
            cb = itemView.findViewById(R.id.checkBox);
            name = itemView.findViewById(R.id.title);
            addBtn = itemView.findViewById(R.id.btnToPlaylist);
        }

        private void bind(final Entry entry, final File playedFile, FileListItemAdapter adapter) {
            name.setText(entry.name);
            name.setTypeface(null, entry.is_dir ? Typeface.BOLD : Typeface.NORMAL);
            itemView.setTag(entry);

            Resources r = itemView.getResources();
            // A background is set in every branch because holders are reused. Example: while
            // /music/a/b.mp3 plays, its own row gets the full highlight, the folder row /music/a
            // gets the half highlight, and other rows are white.
            if (null == playedFile) {
                itemView.setBackgroundColor(r.getColor(android.R.color.white));
            }
            else if (playedFile.equals(entry.file)) {
                itemView.setBackgroundColor(r.getColor(R.color.highlight_color));
            } else if (entry.is_dir && !entry.name.equals("..") && Files.isParent(entry.file,playedFile)) {
                itemView.setBackgroundColor(r.getColor(R.color.highlight_half_color));
            }
            else {
                itemView.setBackgroundColor(r.getColor(android.R.color.white));
            }

            String fileName = entry.name;
            if (fileName.equals(".."))
                cb.setVisibility(View.INVISIBLE);
            else {
                // The path used for the filter lookup is built from the controller's current
                // directory and the entry name, not taken from entry.file.
                File file = new File(adapter.mFilesPageController.mDir, fileName);
                FileTreeFilter.eFilter state = App.getFilter().getState(file.toString());

                cb.setTag(entry);
                // The listener is detached first so that setting the box from saved state does not
                // fire mOnCBClick and write that state back into the filter.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(FileTreeFilter.eFilter.eNone != state);
                cb.setOnCheckedChangeListener(adapter.mOnCBClick);
                // The mixed state also shows a ticked box, but at half opacity.
                cb.setAlpha(FileTreeFilter.eFilter.eMixed == state ? .5f : 1.0f);
                cb.setVisibility(View.VISIBLE);
            }

            // Rows for ".." and folders the filter marks eNone get no add button, and its click
            // listener is cleared.
            if (("..".equals(entry.name)) || (entry.is_dir && (FileTreeFilter.eFilter.eNone == App.getFilter().getState(entry.file.toString())))) {
                addBtn.setVisibility(View.GONE);
                addBtn.setOnClickListener(null);
            }
            else {
                addBtn.setTag(entry);
                addBtn.setVisibility(View.VISIBLE);
                addBtn.setOnClickListener(adapter.mAddToPlaylist);
                addBtn.setOnLongClickListener(adapter.mAddToPlaylistThere);
            }
        }
    }
}
