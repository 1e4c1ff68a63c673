// Stand-in for it.sephiroth.android.library.widget.HListView (HListView library), which no registry
// serves: the horizontal list that layouts name; its behaviour is in AbsHListView.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HListView extends AbsHListView {

	public HListView(Context context) {
		super(context);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
