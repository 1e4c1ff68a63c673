// Stand-in for eu.erikw.PullToRefreshListView (PullToRefresh-ListView), which no registry serves. Only the
// members the app calls: a ListView with a header that shows a spinner when the list, scrolled to its top,
// is pulled down far enough; on release it calls OnRefreshListener.onRefresh() until onRefreshComplete().
// Item clicks report the position in the app's adapter (the header is not counted).
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final float PULL_RESISTANCE = 2f;

	private OnRefreshListener onRefreshListener;
	private LinearLayout header;
	private ProgressBar headerSpinner;
	private int refreshHeight;
	private boolean refreshing;
	private boolean pulling;
	private float downY;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		refreshHeight = (int) (56 * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER);
		headerSpinner = new ProgressBar(context);
		headerSpinner.setIndeterminate(true);
		header.addView(headerSpinner);
		setHeaderHeight(0);
		addHeaderView(header, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		pulling = false;
		setHeaderHeight(0);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(parent, view, position - getHeaderViewsCount(), id);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!refreshing) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				pulling = isAtTop();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!pulling && isAtTop()) {
					pulling = true;
					downY = event.getY();
				}
				if (pulling) {
					int pulled = (int) ((event.getY() - downY) / PULL_RESISTANCE);
					setHeaderHeight(Math.max(0, Math.min(pulled, refreshHeight * 2)));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pulling && event.getActionMasked() == MotionEvent.ACTION_UP
						&& (event.getY() - downY) / PULL_RESISTANCE >= refreshHeight) {
					refreshing = true;
					setHeaderHeight(refreshHeight);
					if (onRefreshListener != null) {
						onRefreshListener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
				pulling = false;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && !canScrollVertically(-1);
	}

	private void setHeaderHeight(int height) {
		headerSpinner.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
		// the list keeps the header's view type in its layout params: change the height in place, or the
		// header would be recycled as an item view
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);
		}
		params.height = height > 0 ? height : 1;
		header.setLayoutParams(params);
	}
}
