/*
 * Rows are drawn straight from the Playlist the adapter holds, so the row count and the play mark
 * follow that object's items and current index. setPlaylist swaps the list and redraws every row.
 * Each TrackHolder turns a tap or long press into a call to the listeners with the row's adapter
 * position. The context menu's cache items carry that position as their item id.
 */
package net.mivorio.dev260045.app480537;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a station's row layout: the title in android:id/text1, the
 * description in android:id/text2 and, for the current track, a play mark in android:id/icon.
 * A tap selects the track and a long press opens its context menu: the screen's items, then for
 * a downloadable track the cache items the screens handle (groups 11, 12, 13 and 19).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then reports no rows, so binding never reaches the unguarded
     * isCurrentIndex call below.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new list may differ in both length and current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is not attached here; RecyclerView attaches it itself.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? null : item.title);
        holder.description.setText(item == null ? null : item.description);
        // Holders are recycled, so the icon is cleared for every other row; otherwise a stale play
        // mark would stay on a reused row.
        if (playlist.isCurrentIndex(position)) {
            holder.icon.setImageResource(R.drawable.ic_play);
        } else {
            holder.icon.setImageDrawable(null);
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView icon;
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            icon = row.findViewById(android.R.id.icon);
            title = row.findViewById(android.R.id.text1);
            description = row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            // During a layout change this can be RecyclerView.NO_POSITION (-1); getItem then
            // returns null, so no cache items are added.
            int position = getAdapterPosition();
            menuListener.onCreateTrackContextMenu(menu, position);
            AudioItem item = getItem(position);
            if (item != null && item.isCacheable()) {
                // The item id carries the track's position, so a handler reads which track was
                // chosen from the menu item's id.
                menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
