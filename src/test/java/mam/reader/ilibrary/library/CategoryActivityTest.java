/*
 * Launches the category picker, polls its list until the server's categories arrive and checks
 * that "All Categories" is the first row. It then clicks "Sejarah" and checks that the picker's
 * result is RESULT_OK, with the category's id and name as extras.
 */
package mam.reader.ilibrary.library;

import static mam.reader.ilibrary.AppTesting.app;
import static mam.reader.ilibrary.AppTesting.launch;
import static mam.reader.ilibrary.AppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.AppTestRunner;
import mam.reader.ilibrary.model.book.Category;

/** The category picker that an ePustaka's collection opens answers the chosen category. */
@RunWith(AppTestRunner.class)
public class CategoryActivityTest {

	@Test
	public void listsTheServersCategoriesAndAnswersTheChosenOne() throws Exception {
		CategoryActivity picker = launch(CategoryActivity.class, new Intent(app(), CategoryActivity.class));
		ListView list = (ListView) picker.findViewById(R.id.category_list);
		List<String> names = new ArrayList<>();
		// The list is re-read on every poll, and cleared first so that repeated polls do not add
		// duplicate names.
		waitFor(() -> {
			names.clear();
			for (int i = 0; i < list.getCount(); i++) names.add(((Category) list.getItemAtPosition(i)).getName());
			return names.contains("Sejarah");
		});
		assertEquals("All Categories", names.get(0));

		shadowOf(list).performItemClick(names.indexOf("Sejarah"));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// 3 is the stub server's id for "Sejarah".
		assertEquals(3, shadowOf(picker).getResultIntent().getIntExtra("category_id", 0));
		assertEquals("Sejarah", shadowOf(picker).getResultIntent().getStringExtra("category_name"));
	}
}
