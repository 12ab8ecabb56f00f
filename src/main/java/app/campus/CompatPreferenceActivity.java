package app.campus;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity that sends content views, menus, the action bar, title changes and
 * lifecycle calls to one delegate.
 */
public abstract class CompatPreferenceActivity extends PreferenceActivity
{
	private androidx.appcompat.app.d_2 delegate;

    @Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().d(view, params);
	}

	private androidx.appcompat.app.d_2 getDelegate()
	{
		// Created on first use, so any override may call getDelegate, even before onCreate.
		if (delegate == null) {
			delegate = androidx.appcompat.app.d_2.g(this, null);
		}
		return delegate;
	}

	public androidx.appcompat.app.a_2 getSupportActionBar()
	{
		return getDelegate().m();
	}

	@Override
	public MenuInflater getMenuInflater()
	{
		return getDelegate().l();
	}

	@Override
	public void invalidateOptionsMenu()
	{
		getDelegate().o();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration)
	{
		super.onConfigurationChanged(configuration);
		getDelegate().p(configuration);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Both delegate calls, including the one that gets the saved state, run before
        // super.onCreate. Keep this order.
        getDelegate().n();
        getDelegate().q(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		getDelegate().r();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getDelegate().s(savedInstanceState);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		getDelegate().t();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getDelegate().w();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		getDelegate().F(title);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// None of the setContentView overrides call super, so layouts are passed only to the
		// delegate.
		getDelegate().A(layoutResID);
	}

	@Override
	public void setContentView(View view)
	{
		getDelegate().B(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().C(view, params);
	}
}
