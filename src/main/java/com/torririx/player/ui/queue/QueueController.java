/*
 * Manages the play queue page over the FileQueue held by the app state. The controller stores no
 * items itself: it forwards edits to that queue and then tells the adapter and the queue bar what
 * changed. attachView must run before every other method except the constructor, because it
 * creates the adapter, list, bar and activity they use. The list supports dragging rows to reorder
 * them and swiping left to remove one. Items can be removed one at a time, or all at once under a
 * parent folder chosen in a dialog.
 */
package com.torririx.player.ui.queue;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.torririx.player.App;
import com.torririx.player.R;
import com.torririx.player.model.Entry;
import com.torririx.player.model.FileQueue;
import com.torririx.player.model.State;
import com.torririx.player.ui.IPlayer;
import com.torririx.player.utility.Files;

import java.io.File;

public class QueueController {
    private RecyclerView.Adapter<QueueListItemAdapter.QueueListItem> mQueueAdapter;
    private View mQueueBar;
    private Activity mActivity;
    private IPlayer mPlayer;
    private RecyclerView mList;

    public QueueController(IPlayer player)
    {
        mPlayer = player;
    }

    private void updateBar() {
        // The bar is shown only while the queue has items.
        mQueueBar.setVisibility(getQueue().isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void addToQueue(Entry i, boolean andPlay) {
        // The queue needs a context, taken from the bar, so this fails before attachView. A full
        // refresh follows because the new row's position is not known here.
        getQueue().addEntry(i, mQueueBar.getContext(), andPlay);
        onQueueUpdated();
    }

    public void removeFromQueue(int pos) {
        getQueue().remove(pos);
        // Only the removed row is notified, so the others animate into place.
        mQueueAdapter.notifyItemRemoved(pos);
        updateBar();
    }

    public void removeFromQueueWithOptions(final int pos) {
        final FileQueue queue = getQueue();
        final File file = queue.get(pos);
        final String currentTopInclude = App.getFilter().getTopInclude();
        // Uses the same root derivation as the file page's long tap. When getParents gives no
        // options, only this one item is removed.
        final String root = currentTopInclude.substring(0, currentTopInclude.lastIndexOf(File.separator) + 1);
        final String[] options = Files.getParents(root, file);
        if (null == options) {
            removeFromQueue(pos);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.dlg_remove_root_title);
        // The last option is preselected. Picking one removes every queued file inside that
        // folder, and then the whole list is refreshed.
        builder.setSingleChoiceItems(options, options.length - 1, (dialog, which) -> {
            dialog.dismiss();
            File dir = Files.buildPath(options, root, which);
            queue.removeIn(dir);
            onQueueUpdated();
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    public void onQueueUpdated() {
        mQueueAdapter.notifyDataSetChanged();
        updateBar();
    }

    public void attachView(final View v, Activity activity) {
        mActivity = activity;

        ItemTouchHelper.SimpleCallback itemTouchHelperCallback =
            new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
               @Override
               public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                  // The queue is moved before notifying so that rebinding reads the new order.
                  // Returning true lets the drag continue step by step.
                  getQueue().move(source.getAdapterPosition(), target.getAdapterPosition());
                  mQueueAdapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
                  return true;
               }
               @Override
               public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                  removeFromQueue(viewHolder.getAdapterPosition());
               }
           };
        ItemTouchHelper helper = new ItemTouchHelper(itemTouchHelperCallback);
        mQueueAdapter = new QueueListItemAdapter(this, helper);
        mList = v.findViewById(R.id.queueList);
        mList.setAdapter(mQueueAdapter);
        helper.attachToRecyclerView(mList);

        v.findViewById(R.id.btnQueueClear).setOnClickListener(
            unused -> {
                FileQueue queue = getQueue();
                // The count is saved before clearing, because the range notification needs the old
                // size. The emptied queue is then stored.
                int savedCount = queue.size();
                queue.clear();
                queue.store(v.getContext());
                mQueueAdapter.notifyItemRangeRemoved(0, savedCount);
                updateBar();
            });
        // The bar is looked up before updateBar, which needs it.
        mQueueBar = v.findViewById(R.id.llQueueBar);
        updateBar();
    }

    /**
     * return the queue held by the app state
     */
    private FileQueue getQueue() {
        return App.getState().getQueue();
    }

    public void notifyDataSetChanged() {
        mQueueAdapter.notifyDataSetChanged();
    }

    public void store(Context context) {
        getQueue().store(context);
    }

    public void play(int pos) {
        final FileQueue playlist = getQueue();
        // Sets the position first so that getCurrent returns the tapped file. It then plays in
        // queue mode with the top include as root.
        playlist.setPosition(pos);
        mPlayer.play(playlist.getCurrent(), State.eMode.queue, App.getFilter().getTopInclude());
    }

    public void focus() {
        // scroll to the current playing
        mList.scrollToPosition(getQueue().getPosition());
    }

}
