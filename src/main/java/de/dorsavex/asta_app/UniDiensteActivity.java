/*
 * Shows a page of links to university services. Each click handler builds an ACTION_VIEW intent
 * for a fixed address and starts it only when resolveActivity finds a handler, since startActivity
 * without a matching activity throws ActivityNotFoundException. The storage handler launches the
 * installed app directly. Otherwise it asks the user, through a two-button dialog, whether to
 * install the app or open the web version.
 */
package de.dorsavex.asta_app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Unterseite mit Verweisen auf die universitätsweiten Dienste.
 */
public class UniDiensteActivity extends AppCompatActivity {

	public void onBasisClick(@SuppressWarnings("unused") View v) {
		Intent webEintrag = new Intent(Intent.ACTION_VIEW)
			.setData(Uri.parse("https://basis.uni-bonn.de/qisserver/rds?state=user&type=0"));
		// Does nothing when no installed app can show the page.
		if (webEintrag.resolveActivity(getPackageManager()) != null)
			startActivity(webEintrag);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout supplies the buttons whose handlers are the public methods taking a View.
		setContentView(R.layout.activity_uni_dienste);
	}

	public void onEcampusClick(@SuppressWarnings("unused") View v) {
		Intent webEintrag = new Intent(Intent.ACTION_VIEW)
			.setData(Uri.parse("https://ecampus.uni-bonn.de/ilias.php?baseClass=ilrepositorygui" +
				"&reloadpublic=1&cmd=frameset&ref_id=1"));
		if (webEintrag.resolveActivity(getPackageManager()) != null)
			startActivity(webEintrag);
	}

	public void onGosaClick(@SuppressWarnings("unused") View v) {
		Intent webEintrag = new Intent(Intent.ACTION_VIEW)
			.setData(Uri.parse("https://gosa.gosa.uni-bonn.de/gosa/"));
		if (webEintrag.resolveActivity(getPackageManager()) != null)
			startActivity(webEintrag);
	}

	public void onHochschulsportClick(@SuppressWarnings("unused") View v) {
		Intent webEintrag = new Intent(Intent.ACTION_VIEW)
			.setData(Uri.parse("https://www.sportangebot.uni-bonn.de/angebote/aktueller_zeitraum/m.html"));
		if (webEintrag.resolveActivity(getPackageManager()) != null)
			startActivity(webEintrag);
	}

	public void onScieboClick(@SuppressWarnings("unused") View v) {
		// Wenn Sciebo-App installiert: Einfach öffnen
		Intent scieboStart = getPackageManager().getLaunchIntentForPackage("de.sciebo.android");
		// getLaunchIntentForPackage returns null when the package is missing or has no launcher
		// activity, which leads to the dialog.
		if (scieboStart != null) {
			scieboStart.addCategory(Intent.CATEGORY_LAUNCHER);
			startActivity(scieboStart);
		} else {
			// Etwas User-Interaktion: App installieren oder Website öffnen?
			AlertDialog scieboChoice = new AlertDialog.Builder(this).create();
			scieboChoice.setTitle(getString(R.string.sciebo_app_nicht_installiert));
			scieboChoice.setMessage(getString(R.string.sciebo_was_oeffnen));
			// Positive button: tries the store listing first. If nothing handles that scheme, it
			// falls back to a web install guide, and it gives up silently if even that has no
			// handler.
			scieboChoice.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.sciebo_app_installieren),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent scieboPlay = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse("market://details?id=de.sciebo.android"));
						if (scieboPlay.resolveActivity(getPackageManager()) == null) {
							scieboPlay.setData(Uri.parse("https://www.sciebo.de/anleitung/android.html"));
							if (scieboPlay.resolveActivity(getPackageManager()) == null)
								return;
						}
						startActivity(scieboPlay);
					}
				});
			// Negative button opens the web version, again only when some app can handle it.
			scieboChoice.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.sciebo_web_oeffnen),
				new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent scieboWeb = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse("https://uni-bonn.sciebo.de/"));
						if (scieboWeb.resolveActivity(getPackageManager()) != null)
							startActivity(scieboWeb);
					}
				});
			// A dialog is cancelable by default, so back or a tap outside closes it without either
			// action.
			scieboChoice.show();
		}
	}
}
