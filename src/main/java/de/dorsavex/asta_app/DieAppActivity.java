/*
 * Reuses the parent's layout and toolbar setup, then overwrites the text view with a string
 * formatted with the installed package's version name.
 */
package de.dorsavex.asta_app;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Textseite: was die App bietet, mit ihrer Version. Aufbau wie {@link DerAstaActivity}, nur mit anderem Text.
 */
public class DieAppActivity extends DerAstaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must run first, because it sets the content view whose info_text is replaced below.
		super.onCreate(savedInstanceState);

		String version;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to a question mark when the package can't be found, so the text still
			// formats.
			version = "?";
		}
		((TextView) findViewById(R.id.info_text)).setText(getString(R.string.die_app_text, version));
	}
}
