package mam.reader.ilibrary.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // AksaramayaApp is not in the build yet
public class GabrielblGridViewTest {

	private GabrielblGridView measured(boolean expanded) {
		GabrielblGridView grid = new GabrielblGridView(RuntimeEnvironment.getApplication());
		grid.setNumColumns(1);
		grid.setExpanded(expanded);
		String[] rows = new String[30];
		for (int i = 0; i < rows.length; i++) rows[i] = "row " + i;
		grid.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, rows));
		grid.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		return grid;
	}

	@Test
	public void expandedGridMeasuresAllRowsAndKeepsTheHeight() {
		GabrielblGridView grid = measured(true);
		assertEquals(grid.getMeasuredHeight(), grid.getLayoutParams().height);
		assertEquals(true, grid.getMeasuredHeight() > 100);
		assertEquals(100, measured(false).getMeasuredHeight());
	}
}
