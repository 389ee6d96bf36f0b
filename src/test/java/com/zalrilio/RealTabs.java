/*
 * Holds Robolectric shadows for Android's tab classes: the four empty ones take the place of
 * Robolectric's own fakes, and EmbeddedActivities takes over LocalActivityManager's bookkeeping.
 * EmbeddedActivities keeps one ActivityController per tab id, tracks which id is current and
 * whether the host is resumed, and keeps a set of running controllers so that none is resumed or
 * paused twice. startActivity, destroyActivity and the dispatch calls all go through its private
 * resume and pause helpers.
 */
package com.zalrilio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric replaces TabHost, its TabSpec, TabActivity and ActivityGroup with fakes that start no
 * tab content, and its ActivityThread can't launch embedded activities. These shadows (registered in
 * robolectric.properties) let Android's own tab code run, and start each embedded activity the way
 * Robolectric starts a top-level one, with its parent set, as LocalActivityManager does on a device.
 */
public final class RealTabs {
	private RealTabs() {}

	/**
	 * An empty shadow overrides no method, so calls on TabHost run Android's own code.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {}

	@Implements(LocalActivityManager.class)
	public static class EmbeddedActivities {
		/**
		 * The shadowed LocalActivityManager itself, read by reflection for its private parent
		 * field.
		 */
		@RealObject LocalActivityManager real;
		/**
		 * Maps tab id to controller; insertion order makes removeAllActivities destroy tabs in the
		 * order they were started.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private String currentId;
		/**
		 * True between dispatchResume and dispatchPause; a tab started while it is false is
		 * created and started but not resumed until the host resumes.
		 */
		private boolean resumed;

		private Activity parent() {
			return ReflectionHelpers.getField(real, "mParent");
		}

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> c = started.get(id);
			// A live activity of the same component is reused unless the intent carries
			// FLAG_ACTIVITY_CLEAR_TOP; only its intent is replaced, and it is not created again.
			if (c != null && !c.get().isFinishing() && c.get().getIntent().getComponent().equals(intent.getComponent())
					&& (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
				c.get().setIntent(intent);
			} else {
				// Otherwise any earlier activity under this id is finished and destroyed before
				// the new one is built.
				if (c != null) destroyActivity(id, true);
				try {
					// asSubclass throws ClassCastException if the named class is not an Activity.
					Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
					c = Robolectric.buildActivity(cls, intent);
				} catch (ClassNotFoundException e) {
					throw new IllegalArgumentException(e);
				}
				// The parent is set before create, so getParent already returns the host during
				// onCreate; AccountTest reads it to reach the tab's ActivityGroup.
				shadowOf(c.get()).setParent(parent());
				started.put(id, c);
				// The map entry is made before create, so getActivity(id) already finds the
				// activity while it is being created.
				c.create().start().postCreate(null);
			}
			if (resumed) {
				// Passing c as the exception keeps a tab that is started again while current from
				// being paused and resumed; switching from tab a to tab b pauses a, then resumes
				// b.
				pause(currentId == null ? null : started.get(currentId), c);
				currentId = id;
				resume(c);
			} else {
				currentId = id;
			}
			// The returned window is what the tab host shows as the tab's content.
			return c.get().getWindow();
		}

		/**
		 * Controllers now resumed; the results of add and remove make resume and pause do nothing
		 * when repeated.
		 */
		private final Set<ActivityController<? extends Activity>> running = new HashSet<>();

		private void resume(ActivityController<? extends Activity> c) {
			if (c != null && running.add(c)) c.resume();
		}

		private void pause(ActivityController<? extends Activity> c, ActivityController<? extends Activity> except) {
			if (c != null && c != except && running.remove(c)) c.pause();
		}

		@Implementation
		protected Window destroyActivity(String id, boolean finish) {
			ActivityController<? extends Activity> c = started.remove(id);
			if (c == null) return null;
			// finish is called only when asked for, but either way the activity is paused,
			// stopped, destroyed and dropped from the map.
			if (finish) c.get().finish();
			pause(c, null);
			c.stop().destroy();
			// Destroying the current tab leaves no current tab, so getCurrentActivity returns null
			// until another tab starts.
			if (id.equals(currentId)) currentId = null;
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : started.get(currentId).get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> c = started.get(id);
			return c == null ? null : c.get();
		}

		@Implementation
		protected void dispatchCreate(Bundle state) {}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			// Only the current tab is resumed with the host.
			if (currentId != null) resume(started.get(currentId));
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (currentId != null) pause(started.get(currentId), null);
		}

		/**
		 * Stop is not passed on, so embedded activities stay started until they are destroyed.
		 */
		@Implementation
		protected void dispatchStop() {}

		@Implementation
		protected void removeAllActivities() {
			// Loops over a copy of the keys because destroyActivity removes entries from started.
			for (String id : new ArrayList<>(started.keySet())) destroyActivity(id, true);
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			removeAllActivities();
		}
	}
}
