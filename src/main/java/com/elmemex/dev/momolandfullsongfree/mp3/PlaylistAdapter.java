/*
 * Binds a Playlist to RecyclerView rows, where a null playlist shows no rows. Click and
 * context-menu listeners are set once per holder and read the row's position only when the event
 * fires. The adapter does not observe the Playlist, so changes to its current index, state or
 * items are shown only after setPlaylist or another notify call.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A row layout holds a TextView @+id/row_title and may hold a
 * TextView @+id/row_description. The current track is marked in bold with its player state; a
 * tap and a long press (the row's context menu) go to the screen's ItemClickListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ActivityClassesProvider {
        String[] getActivityClasses();
    }

    public interface ItemClickListener {
        void onItemClick(int position);

        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener listener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ActivityClassesProvider activityClassesProvider,
                           ItemClickListener listener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.listener = listener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * notifyDataSetChanged rebinds every visible row. Pass the same object again after changing
     * its current index or playerState.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
        };
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so a row that moved since binding reports its
                // current position. During layout changes it can be NO_POSITION (-1), which the
                // listener receives unchanged.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                listener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // isCurrentIndex is false for every row while no track is current (-1).
        boolean current = playlist.isCurrentIndex(position);
        TextView title = holder.itemView.findViewById(R.id.row_title);
        // The current row gets a prefix, so "Song" while Playing shows as "▶ Song".
        title.setText(current ? stateMark(playlist.playerState) + item.title : item.title);
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // The layout may omit row_description; findViewById then returns null and only the title
        // is set.
        TextView description = holder.itemView.findViewById(R.id.row_description);
        if (description != null) {
            description.setText(item.description);
        }
    }

    /**
     * Playing, Paused and Preparing each have their own mark, and every other state gets a bullet.
     * Each mark ends with a space that separates it from the title.
     */
    private static String stateMark(AudioService.PlaybackState state) {
        switch (state) {
        case Playing:
            return "\u25B6 ";
        case Paused:
            return "\u275A\u275A ";
        case Preparing:
            return "\u2026 ";
        default:
            return "\u2022 ";
        }
    }
}
