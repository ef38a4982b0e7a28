/*
 * FrameLayout that shows and hides nested views by ID. It hands off to a view's own show or hide
 * when the view is a StackableView, recurses into other ViewGroups, and otherwise sets the
 * visibility directly. showOnly hides the whole subtree first and then shows the target.
 * restoreDefault returns each direct child to its declared default, recursing into nested
 * controllers.
 */
package com.rentatix.rentatix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.rentatix.rentatix.interfaces.StackableView;

public class ViewStackController extends FrameLayout implements
		StackableView {

	public ViewStackController(Context context) {
		super(context);
	}

	public ViewStackController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewStackController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void showView(View child) {
		if (child != null) {
			// ViewGroups are always visited, even when visible, because their children may be
			// hidden. A plain view is touched only when it is not already visible.
			if (child instanceof ViewGroup
					|| child.getVisibility() != VISIBLE) {
				if (child instanceof StackableView) {
					((StackableView) child).show();
				} else if (child instanceof ViewGroup) {
					showChildrenRecursive((ViewGroup) child);
				} else {
					child.setVisibility(VISIBLE);
				}
			}
		}
	}

	private void showChildrenRecursive(ViewGroup viewContainer) {
		for (int i = 0; i < viewContainer.getChildCount(); i++) {
			View child = viewContainer.getChildAt(i);
			showView(child);
		}
		// A container is made visible only after its children have been shown.
		if (viewContainer.getVisibility() != VISIBLE) {
			viewContainer.setVisibility(VISIBLE);
		}
	}
	
	public void showView(int resId) {
		showView(findViewById(resId));
	}

	private void hideView(View child) {
		if (child != null) {
			// Plain views are changed only when currently VISIBLE, so a GONE view stays GONE.
			if (child instanceof ViewGroup
					|| child.getVisibility() == VISIBLE) {
				if (child instanceof StackableView) {
					((StackableView) child).hide();
				} else if (child instanceof ViewGroup) {
					hideChildrenRecursive((ViewGroup) child);
				} else {
					child.setVisibility(INVISIBLE);
				}
			}
		}
	}

	private void hideChildrenRecursive(ViewGroup viewContainer) {
		for (int i = 0; i < viewContainer.getChildCount(); i++) {
			View child = viewContainer.getChildAt(i);
			hideView(child);
		}
		// Only containers that have a background are hidden themselves. A container without one
		// stays VISIBLE, and only its children are hidden.
		if (viewContainer.getBackground() != null) {
			viewContainer.setVisibility(INVISIBLE);
		}
	}

	public void hideView(int resId) {
		hideView(findViewById(resId));
	}

	private void setViewVisibility(View child, int visibility) {
		// Any value other than VISIBLE, GONE included, is routed to hideView, which uses INVISIBLE
		// for plain views.
		if (visibility == VISIBLE) {
			showView(child);
		} else {
			hideView(child);
		}
	}

	/**
	 * Shows only the view specified by specifiedViewID and hides all other
	 * views that are direct or indirect children of this ViewStack.
	 *  
	 * @param specifiedViewID the ID of the view to be shown.
	 */
	public void showOnly(int specifiedViewID) {
		// Showing the target by ID does not change its ancestors. A hidden ancestor that has a
		// background therefore stays INVISIBLE.
		hideChildrenRecursive(this);
		showView(specifiedViewID);
	}

	/**
	 * Restores the child views to their default visibility; nested
	 * ViewStackControllers are restored recursively and children that
	 * are not StackableViews are hidden.
	 */
	public void restoreDefault() {
		for (int i = 0; i < this.getChildCount(); i++) {
			View child = this.getChildAt(i);
			// Nested controllers are checked first because they are also StackableViews. They
			// restore their own children instead of using getDefaultVisibility.
			if (child instanceof ViewStackController) {
				((ViewStackController) child).restoreDefault();
			} else if (child instanceof StackableView) {
				setViewVisibility(child, ((StackableView) child)
						.getDefaultVisibility());
			} else {
				// Children that declare no default are hidden.
				hideView(child);
			}
		}
	}

	@Override
	public int getDefaultVisibility() {
		return VISIBLE;
	}

	@Override
	public void show() {
		showChildrenRecursive(this);
	}

	@Override
	public void hide() {
		hideChildrenRecursive(this);
	}

}
