/*
 * Binds a Playlist to RecyclerView rows. Each bind writes the track's title and description into
 * the row, stores the position in the holder, and marks the row activated when the playlist
 * reports that index as current. Click and context-menu listeners are attached once per holder and
 * read the stored position when they fire, so they report the track the row was last bound to.
 * setPlaylist swaps the data and redraws every row; with no playlist the list has no rows.
 */
package com.mivorio.dev540217.app734194;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows a track's title and description and marks the
 * current track. A click selects the track; a long press opens the track's context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface OnTrackSelectedListener {
		void onTrackSelected(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		/** The row's track, set on each bind. */
		int position;

		ViewHolder(View itemView) {
			super(itemView);
			// Either view may be absent from the row layout; findViewById then yields null, which
			// onBindViewHolder checks before setting text.
			title = (TextView) itemView.findViewById(R.id.title);
			description = (TextView) itemView.findViewById(R.id.description);
		}
	}

	private final LayoutInflater inflater;
	private final OnTrackSelectedListener onTrackSelectedListener;
	private final TrackContextMenuListener trackContextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public AudioListAdapter(Context context, OnTrackSelectedListener onTrackSelectedListener,
			TrackContextMenuListener trackContextMenuListener, Playlist playlist, int rowLayoutRes) {
		inflater = LayoutInflater.from(context);
		this.onTrackSelectedListener = onTrackSelectedListener;
		this.trackContextMenuListener = trackContextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws all rows, since the tracks and the current index may both differ in the new
		// playlist.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		// Zero rows while no playlist is set, so onBindViewHolder is never reached with a null
		// playlist.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are set once here, not on each bind; they read holder.position when they fire,
		// because a holder is reused for other positions as the list scrolls.
		final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onTrackSelectedListener.onTrackSelected(holder.position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				trackContextMenuListener.onCreateTrackContextMenu(menu, holder.position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.position = position;
		if (holder.title != null) {
			holder.title.setText(item.title);
		}
		if (holder.description != null) {
			holder.description.setText(item.description);
		}
		// Set on every bind, so a reused row does not keep the current-track mark of the track it
		// showed before.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
