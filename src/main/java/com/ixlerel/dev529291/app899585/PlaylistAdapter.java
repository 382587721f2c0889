/*
 * Binds a playlist's tracks to RecyclerView rows and forwards taps and context-menu requests by
 * row index. Each row shows the track's title and description, and the current track gets a bold
 * title and a highlight color. setPlaylist swaps the data and redraws every row, and the
 * current-track mark is refreshed only when rows are bound again.
 */
package com.ixlerel.dev529291.app899585;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each, with the current track marked. A tap selects a track; a long press
 * opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
	public interface OnTrackSelectedListener {
		void onTrackSelected(int index);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	private final Context context;
	private final OnTrackSelectedListener selectedListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener, OnTrackMenuListener menuListener,
	                       Playlist playlist, int rowLayout) {
		this.context = context;
		this.selectedListener = selectedListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Null is allowed and shows an empty list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The track at index, null when there is none.
	 */
	public AudioItem getItem(int index) {
		return playlist != null ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		// Reports 0 for a null playlist, so onBindViewHolder is only called while a playlist is
		// set.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The listeners are set once per holder and read its position at event time, so they stay
		// right after the row is reused for another track.
		final TrackHolder holder = new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getAdapterPosition gives -1 (RecyclerView.NO_POSITION) while a row is being
				// removed, so the listener can receive -1.
				selectedListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				// Like a tap, this may pass -1 for a row that is leaving the list.
				menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// Both the typeface and the background are set for every row, because a reused row may
		// still carry the mark of the row it showed before.
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// 0 is a transparent color, which clears the highlight.
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
	}

	static class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
		}
	}
}
