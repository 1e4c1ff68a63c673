/*
 * Activity that only shows the grid_tester layout, with no logic of its own.
 */
package mam.reader.ilibrary.util;

import android.app.Activity;
import android.os.Bundle;

import mam.reader.ijakarta.R;

public class GridTesterActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_tester);
	}

}
