// Stand-in for android.staggered.pulltoreffresh.widget.StaggeredGridView (the staggered grid inside
// PullToRefreshStaggeredGridView), which no registry serves. Only the members the app calls: a grid of
// adapter rows in getColumnCount() columns, built on a GridView that recycles rows and asks the adapter
// for a row only when it comes into view, with its own item click listener.
package android.staggered.pulltoreffresh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

public class StaggeredGridView extends FrameLayout {

	public interface OnItemClickListener {
		void onItemClick(StaggeredGridView parent, View view, int position, long id);
	}

	private static final int DEFAULT_COLUMN_COUNT = 2;

	private final GridView grid;
	private int columnCount = DEFAULT_COLUMN_COUNT;
	private OnItemClickListener itemClickListener;

	public StaggeredGridView(Context context) {
		this(context, null);
	}

	public StaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				String name = attrs.getAttributeName(i);
				if ("column_count".equals(name) || "numColumns".equals(name)) {
					columnCount = Math.max(1, attrs.getAttributeIntValue(i, DEFAULT_COLUMN_COUNT));
				}
			}
		}
		grid = new GridView(context);
		grid.setNumColumns(columnCount);
		// Rows hold buttons of their own; blocking their focus lets a tap on the rest of the row
		// reach the item click listener.
		grid.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				if (child instanceof ViewGroup) {
					((ViewGroup) child).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(StaggeredGridView.this, view, position, id);
				}
			}
		});
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setAdapter(ListAdapter adapter) {
		grid.setAdapter(adapter);
	}

	public ListAdapter getAdapter() {
		return grid.getAdapter();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		itemClickListener = listener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener listener) {
		grid.setOnTouchListener(listener);
	}

	public boolean isAtTop() {
		return !grid.canScrollVertically(-1);
	}

	public boolean isAtBottom() {
		return !grid.canScrollVertically(1);
	}
}
