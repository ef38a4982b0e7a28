package com.drareno.sapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The device's own tabs: Robolectric's stand-in TabHost hosts no tab activities, so these let the framework's TabHost,
 * TabActivity and ActivityGroup run, and run each tab's activity inside its tab host as the device does. The lists in
 * the tabs get their dialogs as on the device too.
 */
public final class RealTabs {

	/**
	 * Only holds the nested shadows; never instantiated.
	 */
	private RealTabs() {
	}

	/**
	 * Host and Spec add no implementations, so the framework's own TabHost code runs.
	 */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/**
	 * Group and Tabs extend Dialogs, so an ActivityGroup or TabActivity keeps the showDialog
	 * below.
	 */
	@Implements(ActivityGroup.class)
	public static class Group extends Dialogs {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	/** Starts a tab's activity once, with the tab host as its parent, and pauses and resumes the shown one with the host. */
	@Implements(LocalActivityManager.class)
	public static class Children {
		/**
		 * The constructor stores this parent; singleMode is ignored.
		 */
		private Activity parent;
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		private ActivityController<? extends Activity> current;
		private boolean resumed;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		@Implementation
		@SuppressWarnings("unchecked")
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> next = started.get(id);
			// Switching to another id pauses the shown child first; selecting the shown id again
			// does not pause it.
			if (next != current) {
				dispatchPause(false);
			}
			// Each id is built once; a later start with the same id reuses that activity and
			// ignores the new intent.
			if (next == null) {
				// An intent without a component throws NullPointerException; an unknown class
				// throws ClassNotFoundException.
				next = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
				// The parent is set before create, so the child sees its tab host during onCreate.
				shadowOf(next.get()).setParent(parent);
				next.create().start().postCreate(null);
				started.put(id, next);
			}
			current = next;
			// The resumed flag keeps a child from being resumed twice when its tab is selected
			// again.
			dispatchResume();
			return next.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : current.get();
		}

		@Implementation
		protected void dispatchResume() {
			if (current != null && !resumed) {
				current.resume();
				resumed = true;
			}
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (current != null && resumed) {
				current.pause();
				resumed = false;
			}
		}

		/**
		 * Children are stopped only in dispatchDestroy, so a stop leaves them paused.
		 */
		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> child : started.values()) {
				// Every child ever started is stopped and destroyed, not just the shown one.
				child.stop().destroy();
			}
			started.clear();
			current = null;
		}
	}

	/** A device asks for a dialog with its arguments, onCreateDialog(int, Bundle); Robolectric's activity asks without them. */
	@Implements(Activity.class)
	public static class Dialogs extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// This reads ShadowActivity's private cache by field name, so each id gets one dialog,
			// reused later; repeat calls only prepare and show it.
			Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				// Reflection is used because onCreateDialog and onPrepareDialog are protected;
				// args, even null, go through to both.
				dialog = ReflectionHelpers.callInstanceMethod(Activity.class, real, "onCreateDialog",
						ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
				dialogs.put(id, dialog);
			}
			ReflectionHelpers.callInstanceMethod(Activity.class, real, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
			dialog.show();
			return true;
		}
	}

	/**
	 * ListActivity needs its own registration to get the showDialog of Dialogs.
	 */
	@Implements(ListActivity.class)
	public static class ListDialogs extends Dialogs {
	}
}
