/*
 * Hosts a stack of child activities inside one ActivityGroup and shows the top child's window as
 * its own content. mIdList holds the child ids and must stay in step with the
 * LocalActivityManager's records. startChildActivity pushes a child; finishFromChild and
 * finishSomeChildren pop children through destroyActivityWithFix; onResume shows the top child
 * again or retries the first start. A static map finds the live instance for each subclass, and a
 * static field remembers the last paused group so that onTabChanged can trim it to its bottom
 * child. The back key and the options menu are routed to the current child.
 */
package com.zalrilio.ui.util;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.zalrilio.AppContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class TabGroupActivity extends ActivityGroup {
	private static final int DIALOG_EXIT_PROMPT_ID = 0;
	// Set in onPause and cleared in onResume only when it still points at this group, so it names
	// the group that was left last and has not resumed since.
	private static TabGroupActivity pausedActivityGroup = null;
	// Keyed by runtime subclass, so each subclass maps to its most recently created instance.
	private static Map<Class<?>, TabGroupActivity> tabGroupActivityMap = new HashMap<Class<?>, TabGroupActivity>();
	// Child ids from bottom (index 0) to top; startChildActivity removes an id before appending
	// it, so no id appears twice.
	private ArrayList<String> mIdList;
	// Recorded whenever a child is started onto an empty stack, even if that start fails, so
	// onResume can retry it while the stack is still empty.
	private String firstActivityId;
	private Intent firstActivityIntent;

	// Does nothing when no group is paused.
	public static void onTabChanged() {
		if (pausedActivityGroup != null) {
			pausedActivityGroup.finishSomeChildren();
		}
	}

	/**
	 * Returns the TabGroupActivity object with matching class
	 * 
	 * @param cls
	 *            the TabGroupActivity class
	 * @return the TabGroupActivity object with the specified class
	 */
	public static TabGroupActivity getTabGroupActivityByClass(Class<?> cls) {
		return tabGroupActivityMap.get(cls);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mIdList == null)
			mIdList = new ArrayList<String>();
		tabGroupActivityMap.put(this.getClass(), this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the entry only if it still points at this instance, so a newer instance of the
		// same class keeps its registration.
		if (tabGroupActivityMap.get(this.getClass()) == this) {
			tabGroupActivityMap.remove(this.getClass());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		pausedActivityGroup = this;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (pausedActivityGroup == this) {
			pausedActivityGroup = null;
		}
		// With no children, the remembered first start is retried; otherwise the top child is
		// started again so its window becomes the content once more.
		if (mIdList.size() == 0) {
			if (firstActivityId != null) {
				startChildActivity(firstActivityId, firstActivityIntent);
			}
		} else {
			startActivityByIndex(mIdList.size() - 1);
		}
	}

	// Back on the bottom child prompts to exit instead of finishing it. Otherwise the top child is
	// popped. If it finished with com.zalrilio.isSuccess, children below it flagged
	// com.zalrilio.isBackOnSuccess are popped too, but never index 0. Example: with 4 children, if the
	// top succeeds, index 2 is flagged and index 1 is not, 2 remain and index 1 is shown.
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size() - 1;

		if (index < 1) {
			showDialog(DIALOG_EXIT_PROMPT_ID);
		} else {
			destroyActivityWithFix(manager, mIdList.get(index));
			mIdList.remove(index);
			index--;

			if (child.getIntent().getBooleanExtra("com.zalrilio.isSuccess", false))
				while (index > 0) {
					// Every id still in mIdList must have an activity in the manager, because its
					// intent is read here directly.
					if (manager.getActivity(mIdList.get(index)).getIntent()
							.getBooleanExtra("com.zalrilio.isBackOnSuccess", false)) {
						destroyActivityWithFix(manager, mIdList.get(index));
						mIdList.remove(index);
						index--;
					} else {
						break;
					}
				}

			// Shows the new top child, whose window replaces the destroyed child's content.
			startActivityByIndex(index);
		}
	}

	// Pops every child above index 0 without showing the bottom one; with 3 children, indexes 2
	// and 1 are destroyed, and onResume later shows index 0.
	public void finishSomeChildren() {
		LocalActivityManager manager = getLocalActivityManager();
		int index = mIdList.size() - 1;

		while (index > 0) {
			destroyActivityWithFix(manager, mIdList.get(index));
			mIdList.remove(index);
			index--;
		}
	}

	public void startChildActivity(String Id, Intent intent) {
		// Only a start onto an empty stack is recorded as the first child.
		if (this.mIdList.size() == 0) {
			firstActivityId = Id;
			firstActivityIntent = intent;
		}

		Window window = getLocalActivityManager().startActivity(Id, intent);

		// if startActivity returned null, retry with FLAG_ACTIVITY_CLEAR_TOP
		if (window == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			window = getLocalActivityManager().startActivity(Id, intent);
		}

		if (window != null) {
			// Removing before adding moves an id that is already stacked to the top; example: ids
			// [A, B, C], starting B again gives [A, C, B].
			mIdList.remove(Id);
			mIdList.add(Id);
			setContentView(window.getDecorView());
		}
	}

	public void startChildActivity(Intent intent) {
		// The intent must name an explicit component; its class name becomes the id, so starting
		// the same class again reuses that id.
		startChildActivity(intent.getComponent().getClassName(), intent);
	}

	// Starts the child at index again with its current intent, and leaves the content view
	// unchanged if the manager returns no window.
	private void startActivityByIndex(int index) {
		LocalActivityManager manager = getLocalActivityManager();
		String lastId = mIdList.get(index);
		Intent lastIntent = manager.getActivity(lastId).getIntent();
		Window newWindow = manager.startActivity(lastId, lastIntent);
		if (newWindow != null) {
			setContentView(newWindow.getDecorView());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on key down and acted on in onKeyUp, so the default back handling never
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Finishing a child that has a parent makes the framework call this group's
		// finishFromChild, which pops the child or shows the exit prompt.
		int length = this.mIdList.size();
		if (length >= 1) {
			Activity current = getLocalActivityManager().getActivity(
					mIdList.get(length - 1));
			current.finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_EXIT_PROMPT_ID:
			dialog = UIHelper.createExitPromptDialog(this);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// getCurrentActivity is dereferenced directly, so a child must have been started before
		// the menu is used.
		return getLocalActivityManager().getCurrentActivity()
				.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return getLocalActivityManager().getCurrentActivity()
				.onOptionsItemSelected(item);
	}

	protected AppContext getAppContext() {
		// The application object must be an AppContext, or this cast throws.
		return (AppContext) getApplicationContext();
	}

	protected String t(String text) {
		return getAppContext().t(text);
	}

	// Returns false only when the manager is null; reflection failures are printed and still
	// return true.
	public boolean destroyActivityWithFix(
			LocalActivityManager activityManager, String id) {
		boolean hasHandled = true;
		if (activityManager != null) {
			activityManager.destroyActivity(id, false);

			// Also remove the activity record from LocalActivityManager's
			// private mActivities map and mActivityArray list via reflection.
			try {
				Field mActivitiesField = LocalActivityManager.class
						.getDeclaredField("mActivities");
				if (mActivitiesField != null) {
					mActivitiesField.setAccessible(true);
					Map<String, Object> mActivities = (Map<String, Object>) mActivitiesField
							.get(activityManager);
					if (mActivities != null) {
						mActivities.remove(id);
					}
				}

				Field mActivityArrayField = LocalActivityManager.class
						.getDeclaredField("mActivityArray");

				if (mActivityArrayField != null) {
					mActivityArrayField.setAccessible(true);
					ArrayList<Object> mActivityArray = (ArrayList<Object>) mActivityArrayField
							.get(activityManager);

					if (mActivityArray != null) {
						// Removal inside the for-each is followed at once by break, so the
						// iterator never advances over the changed list.
						for (Object record : mActivityArray) {
							Field idField = record.getClass().getDeclaredField(
									"id");
							if (idField != null) {
								idField.setAccessible(true);
								String recordId = (String) idField.get(record);
								if (id.equals(recordId)) {
									mActivityArray.remove(record);
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			hasHandled = false;
		}
		return hasHandled;
	}

	// this function is used by child activity to add its menu items to this
	// TabGroupActivity
	public boolean addMenuItemsFromChild(Menu menu) {
		Activity activity = getLocalActivityManager().getCurrentActivity();
		return activity.onPrepareOptionsMenu(menu);
	}

	// this function is used by child activity to have its menu items handled
	// as if the event was dispatched to the child activity.
	public boolean onOptionItemSelectedFromChild(MenuItem menu) {
		Activity activity = getLocalActivityManager().getCurrentActivity();
		return activity.onOptionsItemSelected(menu);
	}
}
