package de.dorsavex.asta_app;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * Logo über der Toolbar, das sich der Ausdehnung der App-Bar anpasst.
 */
@SuppressWarnings("WeakerAccess")
public class ToolbarLogoBehavior extends CoordinatorLayout.Behavior<ImageView> {
	@SuppressWarnings("unused") public ToolbarLogoBehavior(Context context, AttributeSet attrs) {
		// Der Kontext wird für die Höhe der Statusbar gebraucht.
		this.context = context;
		// The height is read once, here, and reused on every layout pass. CoordinatorLayout needs
		// this (Context, AttributeSet) constructor when the behavior is named in layout XML.
		statusBarHeight = getStatusBarHeight();
	}

	/**
	 * Findet die statisch definierte {@code status_bar_height} Dimension.
	 *
	 * @return Höhe der Statusbar.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		// getIdentifier returns 0 if the resource is missing. The height then stays 0, and the
		// logo ends at the app bar's bottom edge.
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override public boolean layoutDependsOn(CoordinatorLayout parent, ImageView child, View dependency) {
		return dependency instanceof AppBarLayout;
	}

	@Override public boolean onDependentViewChanged(CoordinatorLayout parent, ImageView child, View dependency) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // Ab Lollipop -> immer über den anderen Views
			child.setZ(1000);
		}

		// Ausdehnung anpassen: immer von Scheitel der App-Bar bis zum Scheitel der Toolbar
		CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
		// Visible app bar height minus the status bar. Example: app bar 300 px, scrolled up to y =
		// -100, status bar 24 px: 300 - 100 - 24 = 176 px.
		lp.height = (int) (dependency.getHeight() + dependency.getY() - statusBarHeight);
		lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		child.setLayoutParams(lp);

		// Wenn die Toolbar ganz oben ist, muss man sie sehen können
		Toolbar toolbar = dependency.findViewById(R.id.toolbar);
		if (toolbar != null) {
			// Exact equality holds only when the bar is fully collapsed. Only then is the toolbar
			// shown and the logo hidden; the two are always opposite.
			toolbar.setVisibility(lp.height == toolbar.getHeight() ? View.VISIBLE : View.INVISIBLE);
			child.setVisibility(lp.height == toolbar.getHeight() ? View.INVISIBLE : View.VISIBLE);
		}

		// true tells the CoordinatorLayout that the child's layout changed.
		return true;
	}

	// Ein Kontext ist halt da
	private final Context context;

	// Höhe der Statusbar in Pixeln
	private int statusBarHeight;
}
