/*
 * Feeds a RecyclerView from a Playlist. The row count comes from the playlist, each row is
 * inflated from audio_list_item and bound to the item at its position, and the title is bold when
 * the playlist reports that position as current. Each ViewHolder makes itself the click and
 * context-menu listener of its row view, and passes the adapter position to the matching listener
 * given to the constructor. setPlaylist swaps the data and redraws every row.
 */
package com.ralteza.custom.charlysfunradio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current track in bold. A tap plays a row,
 * a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    /**
     * Package-visible and replaced by setPlaylist; it may be null, which getItemCount turns into
     * an empty list.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;

    PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole data set is replaced and no finer change is known, so every row must be
        // rebound; without this the list keeps showing rows of the old playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing parent still
        // lets the row's layout params resolve against it.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Both BOLD and NORMAL are set on every bind because holders are recycled: a holder that
        // last showed the current track would otherwise stay bold for another row.
        holder.title.setTypeface(null, playlist.isCurrent(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than stored at bind, so it follows rows
            // that moved since; it can be RecyclerView.NO_POSITION, which is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
