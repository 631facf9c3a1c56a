/*
 * Stand-in for the support library's RecyclerView: a ListView that lists the rows of its adapter.
 * The adapter is a BaseAdapter that makes a row through onCreateViewHolder and fills it through
 * onBindViewHolder; notifyDataSetChanged refreshes the list. Rows take their own clicks and
 * context menus.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {
	public static final int NO_POSITION = -1;

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The rows of a list keep their height here anyway.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		layout.recyclerView = this;
	}

	public void setAdapter(Adapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public Adapter getAdapter() {
		return (Adapter) super.getAdapter();
	}

	/**
	 * Makes and fills the rows. A row's holder is kept in its view's tag.
	 */
	public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		@Override
		public int getCount() {
			return getItemCount();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressWarnings("unchecked")
		public View getView(int position, View convertView, ViewGroup parent) {
			VH holder;
			if (convertView == null) {
				holder = onCreateViewHolder(parent, 0);
				holder.itemView.setTag(holder);
			} else {
				holder = (VH) convertView.getTag();
			}
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	/**
	 * Places the rows of the list it is set on.
	 */
	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
