// Stand-in for it.sephiroth.android.library.widget.AbsHListView (HListView library), which no registry
// serves. Only the members the app calls: a horizontally scrolling row of the adapter's views, in order,
// that knows which of them is the last one in view, and its scroll listener interface.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public abstract class AbsHListView extends AdapterView<ListAdapter> {

	public interface OnScrollListener {
		void onScrollStateChanged(AbsHListView view, int scrollState);

		void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	private final LinearLayout row;
	private ListAdapter adapter;
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRow();
		}

		@Override
		public void onInvalidated() {
			fillRow();
		}
	};

	public AbsHListView(Context context) {
		this(context, null);
	}

	public AbsHListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		row.removeAllViews();
		fillRow();
	}

	public int getLastVisiblePosition() {
		int right = getScrollX() + getWidth();
		int last = -1;
		for (int i = 0; i < row.getChildCount(); i++) {
			if (row.getChildAt(i).getLeft() < right) {
				last = i;
			}
		}
		return last;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw) {
			post(new Runnable() {
				@Override
				public void run() {
					fillRow();
				}
			});
		}
	}

	/**
	 * Asks the adapter for every row (reusing the view already shown at the same place) once the
	 * list has a width, since the app's adapters size their rows from the parent's width.
	 */
	void fillRow() {
		if (adapter == null) {
			row.removeAllViews();
			return;
		}
		if (getWidth() == 0) {
			return;
		}
		int count = adapter.getCount();
		while (row.getChildCount() > count) {
			row.removeViewAt(row.getChildCount() - 1);
		}
		for (int i = 0; i < count; i++) {
			final int position = i;
			View old = i < row.getChildCount() ? row.getChildAt(i) : null;
			final View child = adapter.getView(i, old, this);
			child.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performItemClick(child, position, adapter.getItemId(position));
				}
			});
			if (child != old) {
				if (old != null) {
					row.removeViewAt(i);
				}
				ViewGroup.LayoutParams params = child.getLayoutParams();
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
						params != null ? params.width : LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT);
				row.addView(child, i, rowParams);
			}
		}
	}
}
