/*
 * Shows the app state's queue as a list. The count and files are read from that queue on each
 * call, so the queue controller must notify after every change. Each row holder wires its own
 * controls. The drag handle starts a drag in the shared ItemTouchHelper. The remove button removes
 * one item on click, or opens removal by folder on long click. A row click plays that position.
 */
package com.torririx.player.ui.queue;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.torririx.player.App;
import com.torririx.player.R;
import com.torririx.player.model.State;

import java.io.File;

public class QueueListItemAdapter extends RecyclerView.Adapter<QueueListItemAdapter.QueueListItem>{
    private final QueueController mQueueController;
    private final ItemTouchHelper mQueueHelper;

    public QueueListItemAdapter(QueueController queueController, ItemTouchHelper helper)
    {
        mQueueController = queueController;
        mQueueHelper = helper;
    }

    /**
     * Suppresses the lint warning for the drag handle's touch listener, which is set in the holder
     * without calling performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    @NonNull
    public QueueListItem onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_queue_entry, parent, false);
        return new QueueListItem(mQueueController, mQueueHelper, v);
    }

    @Override
    public void onBindViewHolder(@NonNull QueueListItem holder, int position) {
        final State state = App.getState();
        final File file = state.getQueue().get(position);
        holder.name.setText(file.getName());
        final Resources r = holder.itemView.getResources();
        // The highlight shows only in queue mode and only on the queue's current position. Every
        // other row is set back to white, since holders are reused.
        final int color_id = ((State.eMode.queue == state.getMode()) && (position == state.getQueue().getPosition())) ? R.color.highlight_color : android.R.color.white;
        holder.itemView.setBackgroundColor(r.getColor(color_id));
    }

    @Override
    public int getItemCount() {
        return App.getState().getQueue().size();
    }

    static class QueueListItem extends RecyclerView.ViewHolder {
        private final TextView name;
        QueueListItem(QueueController controller, ItemTouchHelper helper, View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.title);
            ImageButton btn = itemView.findViewById(R.id.btnRemove);
            itemView.findViewById(R.id.btnDrag).setOnTouchListener((view, motionEvent) -> {
                // Dragging starts as soon as the handle is touched. Returning false leaves the
                // touch event unconsumed.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
                    helper.startDrag(this);
                return false;
            });
            btn.setOnClickListener(view -> {
                // The position is NO_POSITION while the row is being removed or updates are
                // pending, and the click is ignored then.
                int pos = getAdapterPosition();
                if (RecyclerView.NO_POSITION != pos)
                    controller.removeFromQueue(pos);
            });
            btn.setOnLongClickListener(view -> {
                int pos = getAdapterPosition();
                if (RecyclerView.NO_POSITION != pos)
                    controller.removeFromQueueWithOptions(pos);
                // A long click is always consumed, so it never also triggers the plain click.
                return true;
            });
            itemView.setOnClickListener(view -> {
                int pos = getAdapterPosition();
                if (RecyclerView.NO_POSITION != pos)
                    controller.play(pos);
            });
        }

    }
}
