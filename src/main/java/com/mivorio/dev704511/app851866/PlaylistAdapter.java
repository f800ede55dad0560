/*
 * Binds a shared Playlist to RecyclerView rows. Each bind reads the track, the playlist's cursor
 * and playerState, and the global audio cache's record for the track's URI. From these it sets the
 * title, bold for the current row, the description, a play or pause marker and a cache label. The
 * adapter only reads the playlist: setPlaylist swaps it and redraws every row, while a cursor or
 * state change elsewhere shows only after the owner notifies the adapter. Row listeners are made
 * once per view holder and look up the row's position when the event fires.
 */
package com.mivorio.dev704511.app851866;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of an audio page's playlist. Each row shows the track's title (and its description when
 * the row layout has a place for it), a marker for the playlist's current track with the player's
 * state, and the track's state in the audio cache. A tap hands the row to the ItemClickListener; a
 * long press builds the row's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache every audio page makes current when it binds AudioCacheService.
     */
    private static final String GLOBAL_CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Any layout with a title view; the description, playing-indicator and cache-state views are
     * optional, as TrackViewHolder and the bind show.
     */
    private final int rowLayout;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener menuListener, Playlist playlist, @LayoutRes int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track in the row, or null for a position the playlist does not have.
     */
    public AudioItem getItem(int position) {
        // Keeps a null playlist and an out-of-range position away from Playlist.getItem.
        if ((playlist == null) || (position < 0) || (position >= playlist.getCount())) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        final TrackViewHolder holder = new TrackViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // getAdapterPosition is read at click time, so a row moved after binding
                    // reports its new position; during a removal it may be
                    // RecyclerView.NO_POSITION, which is passed on unchanged.
                    clickListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        // An untitled track shows its URI, and a missing item shows an empty title.
        if ((title == null) || (title.length() == 0)) {
            title = item != null ? item.uri : "";
        }
        // The cursor is compared directly, so after next or previous both the old and the new
        // current rows need rebinding to move the bold text and the marker.
        boolean current = (playlist != null) && (playlist.getCurrentIndex() == position);
        holder.title.setText(title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Null when the row layout has no description view.
        if (holder.description != null) {
            String description = item != null ? item.description : null;
            holder.description.setText(description);
            // An empty description is GONE, so the row collapses to its title.
            holder.description.setVisibility((description != null) && (description.length() > 0) ? View.VISIBLE : View.GONE);
        }
        CacheItem.CacheState cacheState = null;
        boolean cached = false;
        // The cache is looked up on every bind; with no map or no record, cacheState stays null
        // and cached stays false.
        AudioCacheMap cache = AudioCacheService.getCacheMap(GLOBAL_CACHE_FILE);
        if ((item != null) && (cache != null) && cache.hasItem(item.uri)) {
            CacheItem cacheItem = cache.getItem(item.uri);
            cacheState = cacheItem.state;
            cached = cacheItem.cached;
        }
        if (holder.playingIndicator != null) {
            // getPlayingIcon is only called for the current row, which also means playlist is not
            // null there.
            int icon = current ? getPlayingIcon(cacheState) : 0;
            if (icon != 0) {
                holder.playingIndicator.setImageResource(icon);
                holder.playingIndicator.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the marker's space, so titles stay aligned across rows.
                holder.playingIndicator.setVisibility(View.INVISIBLE);
            }
        }
        if (holder.cacheState != null) {
            int text = getCacheText(cacheState, cached);
            if (text != 0) {
                holder.cacheState.setText(text);
                holder.cacheState.setVisibility(View.VISIBLE);
            } else {
                holder.cacheState.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The marker of the current track: the player's state, which the playback service keeps in
     * the playlist it plays, and the cache's record of the row (set while the cache service is
     * bound) when it says more. 0 for a stopped player.
     */
    private int getPlayingIcon(CacheItem.CacheState cacheState) {
        // The cache record wins: PLAYING or STREAMING shows play and PAUSED shows pause, whatever
        // playerState says. Other cache states fall back to playerState, where Preparing also
        // shows play; a cache PAUSED with playerState Playing gives the pause icon.
        if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
            return R.drawable.ic_play_arrow_black_24dp;
        }
        if (cacheState == CacheItem.CacheState.PAUSED) {
            return R.drawable.ic_pause_black_24dp;
        }
        AudioService.PlaybackState state = playlist.playerState;
        if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing)) {
            return R.drawable.ic_play_arrow_black_24dp;
        }
        if (state == AudioService.PlaybackState.Paused) {
            return R.drawable.ic_pause_black_24dp;
        }
        return 0;
    }

    /**
     * A cached track is labelled cached whatever its state. Otherwise QUEUED, DOWNLOADING, ERROR
     * and STREAMING each have a label, and any other state or none gives 0, which hides the label.
     */
    private static int getCacheText(CacheItem.CacheState cacheState, boolean cached) {
        if (cached) {
            return R.string.cache_state_cached;
        }
        if (cacheState == CacheItem.CacheState.QUEUED) {
            return R.string.cache_state_queued;
        }
        if (cacheState == CacheItem.CacheState.DOWNLOADING) {
            return R.string.cache_state_downloading;
        }
        if (cacheState == CacheItem.CacheState.ERROR) {
            return R.string.cache_state_error;
        }
        if (cacheState == CacheItem.CacheState.STREAMING) {
            return R.string.cache_state_streaming;
        }
        return 0;
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playingIndicator;
        final TextView cacheState;

        /**
         * findViewById gives null for ids the row layout lacks; the bind checks every view except
         * title for null.
         */
        TrackViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            playingIndicator = row.findViewById(R.id.playing_indicator);
            cacheState = row.findViewById(R.id.cache_state);
        }
    }
}
