package mam.reader.ilibrary.util;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;

import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.view.GabrielblGridView;

/** The grid tester screen, opened by its registered intent, shows a grid that grows to all its rows. */
@RunWith(AppTestRunner.class)
public class GridTesterActivityTest {

	private static void measure(GabrielblGridView grid) {
		grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
	}

	@Test
	public void expandedGridTakesTheHeightOfAllRowsAndKeepsIt() {
		Intent intent = new Intent().setClassName(app(), GridTesterActivity.class.getName());
		assertNotNull(app().getPackageManager().resolveActivity(intent, 0));
		GridTesterActivity screen = launch(GridTesterActivity.class, intent);
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		GabrielblGridView grid = (GabrielblGridView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertTrue(grid.isExpanded());

		String[] cells = new String[60];
		for (int i = 0; i < cells.length; i++) cells[i] = "cell " + i;
		grid.setAdapter(new ArrayAdapter<>(screen, android.R.layout.simple_list_item_1, cells));
		measure(grid);
		assertTrue(grid.getMeasuredHeight() > 100);
		assertEquals(grid.getMeasuredHeight(), grid.getLayoutParams().height);

		// a grid that is not expanded keeps the height it is given
		grid.setExpanded(false);
		measure(grid);
		assertEquals(100, grid.getMeasuredHeight());
	}
}
