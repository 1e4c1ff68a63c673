// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshStaggeredGridView (a staggered-grid module
// built on Chris Banes' PullToRefresh, which no registry serves). It wraps the stand-in
// android.staggered.pulltoreffresh.widget.StaggeredGridView in the real PullToRefreshBase.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.staggered.pulltoreffresh.widget.StaggeredGridView;
import android.util.AttributeSet;
import android.view.View;

public class PullToRefreshStaggeredGridView extends PullToRefreshBase<StaggeredGridView> {

	public PullToRefreshStaggeredGridView(Context context) {
		super(context);
	}

	public PullToRefreshStaggeredGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected StaggeredGridView createRefreshableView(Context context, AttributeSet attrs) {
		StaggeredGridView grid = new StaggeredGridView(context, attrs);
		grid.setId(View.generateViewId());
		return grid;
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().isAtTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		return getRefreshableView().isAtBottom();
	}
}
