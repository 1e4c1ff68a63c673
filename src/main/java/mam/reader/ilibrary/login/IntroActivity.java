/*
 * Shows a three-page swipeable intro and, when the user presses the button on the last page, gets
 * runtime permissions before opening the landing page. onCreate builds the pager from layout-id
 * fragments and registers this activity as both the page listener and the button listener;
 * onPageSelected relabels the button and onClick steps the pager forward. On Marshmallow and later
 * the final step goes through requestRequiredPermissions, onRequestPermissionsResult and
 * checkWriteSettings, which can lead to the system write-settings or app-details screens. On older
 * versions the landing page starts directly in a cleared task.
 */
package mam.reader.ilibrary.login;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mam.reader.ijakarta.R;
import mam.reader.ilibrary.landingpage.LandingPageActivity;
import mam.reader.ilibrary.view.MocoButton;

public class IntroActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	ViewPager pager;
	CirclePageIndicator pageIndicator;
	MocoButton startButton;
	/**
	 * Request codes tell this activity's permission callback apart from others;
	 * permissionRequestCode is also reused when the app-details screen is started for result.
	 */
	private final int settingsRequestCode = 123;
	private final int permissionRequestCode = 124;
	List<String> deniedPermissions = new ArrayList<>();

	/**
	 * Serves fragments by index in insertion order, so the order of addFragment calls is the page
	 * order.
	 */
	class IntroPagerAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> fragments = null;

		public IntroPagerAdapter(FragmentManager fm) {
			super(fm);
			fragments = new ArrayList<Fragment>();
		}

		public void addFragment(Fragment item) {
			fragments.add(item);
		}

		@Override
		public int getCount() {
			if (fragments == null) {
				return 0;
			}
			return fragments.size();
		}

		@Override
		public Fragment getItem(int pos) {
			return fragments.get(pos);
		}
	}

	/**
	 * Collects the permissions not yet granted and requests them in one batch, whose answer
	 * arrives in onRequestPermissionsResult. When all three are already granted it moves on to the
	 * write-settings check and, if writing is allowed, starts the landing page in a fresh task and
	 * finishes this activity so back does not return to the intro.
	 */
	private void requestRequiredPermissions() {
		List<String> permissions = new ArrayList<>();
		final List<String> permissionsName = new ArrayList<>();

		if (!checkPermission(permissions, permission.CAMERA)) {
			permissionsName.add("Camera");
		}
		if (!checkPermission(permissions, permission.WRITE_EXTERNAL_STORAGE)) {
			permissionsName.add("Write External Storage");
		}
		if (!checkPermission(permissions, permission.READ_EXTERNAL_STORAGE)) {
			permissionsName.add("Read External Storage");
		}
		if (permissions.size() > 0) {
			requestPermissions(permissions.toArray(new String[permissions.size()]), permissionRequestCode);
		} else {
			if (Settings.System.canWrite(this)) {
				Intent intent = new Intent(this, LandingPageActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else {
				checkWriteSettings();
			}
		}
	}

	private void showMessageDialog(String message, DialogInterface.OnClickListener onPositiveClick) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton("OK", onPositiveClick)
				.setNegativeButton(getResources().getString(R.string.cancel), null).create();

		dialog.show();
	}

	/**
	 * Appends name to the caller's list when it is not granted, so the list ends up holding
	 * exactly the permissions to request; returns whether it was already granted.
	 */
	private boolean checkPermission(List<String> permissions, String name) {
		if (checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(name);
			return false;
		}
		return true;
	}

	/**
	 * On M and later, asks through a dialog for permission to modify system settings; OK opens the
	 * system screen via openWriteSettings, cancel just closes the dialog. Returns false only when
	 * the dialog was shown.
	 */
	private boolean checkWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				showMessageDialog(getResources().getString(R.string.please_allows_this_permission),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								openWriteSettings();
							}
						});
				return false;
			} else {
				return true;
			}
		}
		return true;
	}

	private void openWriteSettings() {
		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
		// The package URI scopes the settings screen to this app instead of the list of all apps.
		intent.setData(Uri.parse("package:" + this.getBaseContext().getPackageName()));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Each press advances one page; only on the last page, index 2, does the button leave the
		// intro.
		switch (pager.getCurrentItem()) {
			case 0:
				pager.setCurrentItem(1);
				break;
			case 1:
				pager.setCurrentItem(2);
				break;
			case 2:
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					requestRequiredPermissions();
				else {
					Intent intent = new Intent(this, LandingPageActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		pager = (ViewPager) findViewById(R.id.intro_pager);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.intro_pager_indicator);
		startButton = (MocoButton) findViewById(R.id.intro_btnStart);

		IntroPagerAdapter adapter = new IntroPagerAdapter(getSupportFragmentManager());

		// page3, with layout intro_3, is added first, so it appears at position 0, and page2 ends
		// up at position 2.
		IntroPageFragment page3 = new IntroPageFragment();
		Bundle bundle1 = new Bundle();
		bundle1.putInt("layout_id", R.layout.intro_3);
		page3.setArguments(bundle1);

		IntroPageFragment page1 = new IntroPageFragment();
		Bundle bundle2 = new Bundle();
		bundle2.putInt("layout_id", R.layout.intro_1);
		page1.setArguments(bundle2);

		IntroPageFragment page2 = new IntroPageFragment();
		Bundle bundle3 = new Bundle();
		bundle3.putInt("layout_id", R.layout.intro_2);
		page2.setArguments(bundle3);

		adapter.addFragment(page3);
		adapter.addFragment(page1);
		adapter.addFragment(page2);

		pager.setAdapter(adapter);

		pageIndicator.setViewPager(pager);
		// Registering this activity keeps the button label in step with swipes as well as button
		// presses.
		pager.addOnPageChangeListener(this);

		startButton.setOnClickListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int pos) {
		// Pages 0 and 1 get the continue label; the last page gets the start label, matching
		// onClick's final step.
		switch (pos) {
			case 0:
			case 1:
				startButton.setText(getResources().getString(R.string.continues));
				break;
			case 2:
				startButton.setText(getResources().getString(R.string.start_now));
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Only this activity's batch request is handled here; other request codes go to the
		// superclass.
		if (requestCode == permissionRequestCode) {
			Map<String, Integer> permissionsInfo = new HashMap<>();

			// All three start as granted because requestRequiredPermissions only asked for the
			// missing ones; the loop then overwrites the entries that were actually requested. For
			// example, if only CAMERA was asked for and denied, the map holds CAMERA as denied and
			// both storage entries as granted, so the toast branch runs.
			permissionsInfo.put(permission.CAMERA, PackageManager.PERMISSION_GRANTED);
			permissionsInfo.put(permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
			permissionsInfo.put(permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

			for (int i = 0; i < permissions.length; i++) {
				permissionsInfo.put(permissions[i], grantResults[i]);
			}

			if (permissionsInfo.get(permission.CAMERA)
					== PackageManager.PERMISSION_GRANTED &&
					permissionsInfo.get(permission.WRITE_EXTERNAL_STORAGE)
							== PackageManager.PERMISSION_GRANTED &&
					permissionsInfo.get(permission.READ_EXTERNAL_STORAGE)
							== PackageManager.PERMISSION_GRANTED) {
				checkWriteSettings();
			} else {
				Toast.makeText(this, getResources().getString(R.string.some_permissions),
						Toast.LENGTH_SHORT).show();
			}

			// For a denied permission, shouldShowRequestPermissionRationale returning false means
			// the system will no longer prompt for it. The value left after the last denied entry
			// decides whether the dialog offering the app's details screen, where permissions can
			// be enabled by hand, is shown.
			boolean canAskAgain = true;

			for (int i = 0; i < permissions.length; i++) {
				permissionsInfo.put(permissions[i], grantResults[i]);
				String permission = permissions[i];

				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					canAskAgain = shouldShowRequestPermissionRationale(permission);
				}
			}
			if (!canAskAgain) {
				showMessageDialog(
						getResources().getString(R.string.you_must_activate_all_permissions),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.setData(Uri.fromParts("package", getPackageName(), null));
								startActivityForResult(intent, permissionRequestCode);
							}
						});
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
