/*
 * Routes content-view, menu, title, configuration and lifecycle calls of a PreferenceActivity
 * through a lazily created AppCompatDelegate, so preference screens can use an AppCompat support
 * action bar. Every override reaches the delegate only through getDelegate. onCreate has to
 * install the view factory and forward to the delegate before the framework's onCreate runs, while
 * the other lifecycle callbacks call super first and then the delegate.
 */
package app.campus;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class CompatPreferenceActivity extends PreferenceActivity
{
	private AppCompatDelegate delegate;

    @Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().addContentView(view, params);
	}

	/**
	 * Creates the delegate on the first call, with no callback, and returns the same instance
	 * afterwards, so all overrides share one delegate bound to this activity.
	 */
	private AppCompatDelegate getDelegate()
	{
		if (delegate == null) {
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	public ActionBar getSupportActionBar()
	{
		return getDelegate().getSupportActionBar();
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		return getDelegate().getMenuInflater();
	}

	@Override
	public void invalidateOptionsMenu()
	{
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
		getDelegate().onConfigurationChanged(configuration);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The view factory must be installed before super.onCreate can inflate any views;
        // installed later, that inflation would bypass the delegate's factory.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		// Passes the framework title on to the delegate so the support action bar shows it too.
		getDelegate().setTitle(title);
	}

	/**
	 * The setContentView overloads go only to the delegate, never to super, so the delegate places
	 * the layout inside its own decor view.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view)
	{
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().setContentView(view, params);
	}
}
