/*
 * Hosts one child activity at a time inside a window that shows over the lock screen, putting the
 * child's decor view into the root layout through LocalActivityManager. When a child starts an
 * intent that has no action, that intent is hosted in place and carries a copy of the current
 * child's intent as its previous extra, so the back chain lives inside the intents themselves.
 * Finishing a child or pressing back walks that chain: the previous intent is shown again and the
 * child is destroyed. Every hosted intent is also stored under its class name, so a recreated
 * group can restore the same child. Menu calls go to the current child.
 */
package net.elrivex.mysos.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import net.elrivex.mysos.R;
import net.elrivex.mysos.util.LogEx;

public class MainActivityGroup extends ActivityGroup {
	/**
	 * Extra holding the first Intent to host. replace reads getComponent() from it, so it needs an
	 * explicit component.
	 */
	public static final String INTENT_KEY_TARGET_ACTIVITY = "INTENT_KEY_TARGET_ACTIVITY";

	private static final String KEY_INTENT_BUNDLE = "KEY_INTENT_BUNDLE";
	private static final String KEY_CURRENT_ID = "KEY_CURRENT_ID";
	private static final String KEY_PREVIOUS = "KEY_PREVIOUS";

	private ViewGroup root;
	/**
	 * Maps each hosted component class name to the last intent shown for it. It is saved and
	 * restored across recreation.
	 */
	private Bundle intentBundle;
	private LocalActivityManager localActivityManager;

	public MainActivityGroup() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		int state = telephonyManager.getCallState();
		LogEx.d(getClass().getSimpleName(), String.valueOf(state));

		// Any state other than idle, such as ringing or an active call, closes the group before
		// root and intentBundle are set.
		if (state != TelephonyManager.CALL_STATE_IDLE) {
			finish();
			return;
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.activitygroup_main);

		root = findViewById(R.id.root);
		localActivityManager = getLocalActivityManager();

		Intent intent = null;
		if(savedInstanceState == null) {
			intentBundle = new Bundle();
		} else {
			intentBundle = savedInstanceState.getBundle(KEY_INTENT_BUNDLE);
			String currentId = savedInstanceState.getString(KEY_CURRENT_ID);
			// Restores the child that was current. The separator background is used unless that
			// child is the screen lock.
			if(!TextUtils.isEmpty(currentId)) {
				intent = intentBundle.getParcelable(currentId);
				if (!ScreenLockActivity.class.getName().equals(currentId)) {
					root.setBackgroundColor(getResources().getColor(R.color.separator));
				}
			}
		}
		// On a fresh start, or when no current id was saved, the launch extra is shown on a
		// transparent background.
		if(intent == null) {
			intent = getIntent().getParcelableExtra(INTENT_KEY_TARGET_ACTIVITY);
			root.setBackgroundColor(Color.TRANSPARENT);
		}

		replace(intent);
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode, Bundle options) {
		Activity current = getCurrentActivity();
		// The copied intent nests the chain. If A starts B, B holds A; if B then starts C, C holds
		// B, which still holds A. Intents with an action take the normal start path.
		if(intent.getAction() == null && current!= null) {
			intent.putExtra(KEY_PREVIOUS, new Intent(current.getIntent()));
			replace(intent);
			root.setBackgroundColor(getResources().getColor(R.color.separator));
		} else {
			super.startActivityFromChild(child, intent, requestCode, options);
		}
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
		Activity current = getCurrentActivity();
		if(intent.getAction() == null && current!= null) {
			intent.putExtra(KEY_PREVIOUS, new Intent(current.getIntent()));
			replace(intent);
			root.setBackgroundColor(getResources().getColor(R.color.separator));
		} else {
			super.startActivityFromChild(child, intent, requestCode);
		}
	}

	@Override
	public void finishFromChild(Activity child) {
		// A finishing child goes back to its previous intent. Only a child without one is finished
		// through the parent.
		popBackstack((Intent)child.getIntent().getParcelableExtra(KEY_PREVIOUS), child);
	}

	@Override
	public void finishActivityFromChild(Activity child, int requestCode) {
		popBackstack((Intent)child.getIntent().getParcelableExtra(KEY_PREVIOUS), child);
	}

	@Override
	public void onBackPressed() {
		Activity child = getCurrentActivity();
		// The child's fragment back stack is popped before the intent chain is used.
		if(child instanceof FragmentActivity && ((FragmentActivity) child).getSupportFragmentManager().getBackStackEntryCount() > 0) {
			((FragmentActivity) child).onBackPressed();
		} else {
			Intent intent = child != null ? (Intent) child.getIntent().getParcelableExtra(KEY_PREVIOUS) : null;
			if (intent == null) {
				// With no previous intent, back is swallowed on ScreenLockActivity, so the group
				// cannot be left from it.
				if (!(child instanceof ScreenLockActivity)) {
					super.onBackPressed();
				}
			} else {
				popBackstack(intent, child);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Activity child = getCurrentActivity();
		return child == null ? false : child.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Activity child = getCurrentActivity();
		return child == null ? false : child.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Activity child = getCurrentActivity();
		return child == null ? false : child.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		String currentId = localActivityManager.getCurrentId();
		if(!TextUtils.isEmpty(currentId)) {
			outState.putString(KEY_CURRENT_ID, currentId);
		}
		outState.putBundle(KEY_INTENT_BUNDLE, intentBundle);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();

		// Leaving through a user action is handled the same way as back.
		super.onBackPressed();
	}

	private void replace(Intent intent) {
		root.removeAllViews();

		// The class name is both the LocalActivityManager id and the intentBundle key, so each
		// class has one slot, and restarting it overwrites the stored intent.
		String id = intent.getComponent().getClassName();
		Window w = localActivityManager.startActivity(id, intent);

		intentBundle.putParcelable(id, intent);

		View v = w.getDecorView();
		root.addView(v);
	}

	private void popBackstack(Intent intent, Activity child) {
		if(intent == null) {
			if(child != null) {
				super.finishFromChild(child);
			}
		} else {
			String id = intent.getComponent().getClassName();
			if(ScreenLockActivity.class.getName().equals(id)) {
				root.setBackgroundColor(Color.TRANSPARENT);
				replace(intent);
			} else {
				// A previous LockWidgetActivity is not shown again; the group's own back handling
				// runs instead.
				if (LockWidgetActivity.class.getName().equals(id)) {
					super.onBackPressed();
				} else {
					replace(intent);
				}
			}

			// The child is destroyed only after the previous intent has replaced its view.
			if(child != null) {
				String childId = child.getIntent().getComponent().getClassName();
				localActivityManager.destroyActivity(childId, true);
			}
		}
	}
}
