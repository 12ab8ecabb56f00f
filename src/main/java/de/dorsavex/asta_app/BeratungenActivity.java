/*
 * Shows the counselling services held in the shared BeratungStore as a list, and refreshes them
 * from a JSON download. onStart downloads automatically when the store is empty or older than two
 * days, but asks first on a metered network when there is data. DownloadTask streams the file into
 * a temporary cache file, renames it into the app's files directory, then reloads the store. The
 * adapter observes the store, calls notifyDataSetChanged when notified, and stores contact data in
 * button tags that the mail, phone and web handlers read back.
 */
package de.dorsavex.asta_app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.TabStopSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;
import java.util.Observer;

public class BeratungenActivity extends AppCompatActivity {
	private BeratungStore beratungStore;
	private BeratungAdapter beratungAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_beratungen);
		
		Toolbar actionBar = findViewById(R.id.toolbar);
		setSupportActionBar(actionBar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The store is a singleton that outlives this screen, so it gets the application context
		// rather than the activity.
		beratungStore = BeratungStore.getInstance(getApplicationContext());
		
		ListView beratungenView = findViewById(R.id.beratungen_container);
		beratungAdapter = new BeratungAdapter(this);
		beratungenView.setAdapter(beratungAdapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The store outlives this screen, so its adapter must stop listening.
		beratungStore.deleteObserver(beratungAdapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_beratungen, menu);
		return true;
	}
	
	public void onMailClick(View v) {
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
		// The tag holds the address set by getView; the button is disabled when the address has at
		// most one character.
		String address = (String) v.getTag();
		mailIntent.setData(Uri.fromParts("mailto", address, null));
		if(mailIntent.resolveActivity(getPackageManager()) != null)
			startActivity(mailIntent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_update:
				// A manual refresh ignores the store's age and network metering.
				new DownloadTask().execute();
				break;
			case R.id.action_website:
				Intent webIntent = new Intent(Intent.ACTION_VIEW);
				webIntent.setData(Uri.parse("https://www.studierendenvertretung.example/Beratungen#main"));
				if(webIntent.resolveActivity(getPackageManager()) != null)
					startActivity(webIntent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public void onPhoneClick(View v) {
		// ACTION_VIEW with a tel: URI opens the dialer with the number filled in, rather than
		// placing the call.
		Intent callIntent = new Intent(Intent.ACTION_VIEW);
		String number = (String) v.getTag();
		callIntent.setData(Uri.fromParts("tel", number, null));
		if(callIntent.resolveActivity(getPackageManager()) != null)
			startActivity(callIntent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Aktualisieren, wenn lokale Kopie älter als 2 Tage oder gar nicht vorhanden
		if(beratungStore.isEmpty() || beratungStore.getAgeMillis() > 2 * DateUtils.DAY_IN_MILLIS) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// An empty store downloads without asking, even on a metered network. An existing but
			// stale list downloads silently only on an unmetered network.
			if(beratungStore.isEmpty() || !cm.isActiveNetworkMetered()) {
				new DownloadTask().execute();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(beratungStore.isEmpty() ? R.string.noch_keine_beratungsliste : R.string.beratungsliste_alt);
				alert.setPositiveButton(R.string.ja_aktualisieren, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int i) {
						new DownloadTask().execute();
					}
				});
				alert.setNegativeButton(R.string.nein, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining while the list is still empty leaves nothing to show, so the
						// screen closes.
						if(beratungStore.isEmpty()) // Für erste Nutzung
							finish();
					}
				});
				alert.show();
			}
		}
	}
	
	public void onWebClick(View v) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		// The tag is the service's link from getView, with "#main" appended.
		webIntent.setData(Uri.parse(v.getTag() + "#main"));
		if(webIntent.resolveActivity(getPackageManager()) != null)
			startActivity(webIntent);
	}
	
	class DownloadTask extends AsyncTask<Void, Integer, Boolean>
	                           implements DialogInterface.OnCancelListener {
		private volatile boolean cancelled;
		
		private final String url = "https://www.studierendenvertretung.example/Spezial:AStAData/beratungen.json";
		private final ProgressDialog progressDialog;
		/**
		 * The download goes to a cache file first, so a partial or aborted transfer never
		 * overwrites the last complete list.
		 */
		private final File targetFile, tempFile;
		
		DownloadTask() {
			progressDialog = new ProgressDialog(BeratungenActivity.this);
			targetFile = new File(getFilesDir(), "beratungen.json");
			tempFile = new File(getCacheDir(), "beratungen.json.tmp");
		}
		
		public void abort() {
			Log.d("DownloadBeratungenAsync", "Download abgebrochen");
			cancelled = true;
		}
		
		@Override
		protected Boolean doInBackground(Void... dummy) {
			try {
				URL url = new URL(this.url);
				URLConnection connection = url.openConnection();
				connection.setUseCaches(true);
				connection.connect();
				
				// Dateigröße kann fehlen, dann X-Original-Content-Length verwenden
				int dateigroesse = connection.getContentLength();
				if (dateigroesse < 0)
					dateigroesse = connection.getHeaderFieldInt("X-Original-Content-Length", -1);
				Log.d("DownloadBeratungenAsync", "Dateigröße: " + dateigroesse);
				
				// The bytes come from url.openStream(), a separate connection from the one queried
				// for the size above.
				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream output = new FileOutputStream(tempFile);
				
				byte[] data = new byte[1024];
				long total = 0;
				int count;
				// The initial 0 makes onProgressUpdate switch the dialog from indeterminate to a
				// percentage bar.
				if(dateigroesse > 0) publishProgress(0);
				while((count = input.read(data)) != -1) {
					total += count;
					if(dateigroesse > 0)
						publishProgress((int) (total * 100 / dateigroesse));
					output.write(data, 0, count);
					
					// Cancellation is checked after each 1024-byte chunk. Returning false with the
					// flag set leads onPostExecute to skip the error dialog.
					if(cancelled)
						return false;
				}
				
				output.flush();
				output.close();
				input.close();
				
				// An empty response counts as failure, so it never replaces an existing list.
				if(total <= 0)
					return false;
				
				// The task succeeds only if the rename into the files directory succeeds.
				return tempFile.renameTo(targetFile);
			} catch(Exception e) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// After a rotation the task outlives its activity, whose windows are gone then.
			if (!isDestroyed()) progressDialog.dismiss();
			if(success) {
				// Reloading the store lets the adapter, as its observer, refresh the list.
				beratungStore.reload();
			} else {
				// A real failure offers retry or abort. A user cancel shows nothing and closes the
				// screen only when there is still no list.
				if(! cancelled) {
					AlertDialog.Builder alert = new AlertDialog.Builder(BeratungenActivity.this);
					alert.setMessage(R.string.beratungen_download_fehler);
					alert.setPositiveButton(R.string.erneut_versuchen, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int i) {
							new DownloadTask().execute();
						}
					});
					alert.setNegativeButton(R.string.abbrechen, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(beratungStore.isEmpty())
								finish();
						}
					});
					if (!isDestroyed()) alert.show();
				} else if(beratungStore.isEmpty())
					finish();
			}
			// Cleared after the outcome is handled, because onPostExecute is where the flag is
			// last read.
			cancelled = false;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			int value = values[0];
			Log.d("DownloadBeratungenAsync", Integer.toString(value) + " %");
			// The first 0 progress switches the bar to determinate mode; later values only move
			// it.
			if(value == 0)
				progressDialog.setIndeterminate(false);
			progressDialog.setProgress(value);
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			abort();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setProgressNumberFormat(null);
			progressDialog.setMax(100);
			// The horizontal style with a maximum of 100 matches the percentage computed in
			// doInBackground.
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setOnCancelListener(this);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Beratungsliste wird aktualisiert…");
			progressDialog.show();
			cancelled = false;
		}
	}
	
	/**
	 * Adapter um Objekte der Klasse Beratung in (scrollbarer) Liste anzuzeigen.
	 */
	public class BeratungAdapter extends BaseAdapter implements Observer {
		private final LayoutInflater inflater;
		private final String[] dayLabels;
		
		public BeratungAdapter(Context context) {
			inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			// Indexed 0 to 4, in step with sprechzeiten[0..4] in getView.
			dayLabels = new String[] {"Mo:", "Di:", "Mi:", "Do:", "Fr:"};
			beratungStore.addObserver(this);
		}
		
		@Override
		public int getCount() {
			return beratungStore.size();
		}
		
		@Override
		public Object getItem(int i) {
			return beratungStore.get(i);
		}
		
		@Override
		public long getItemId(int i) {
			// The store item's id is returned here, which is what lets hasStableIds() report true.
			return beratungStore.get(i).id;
		}
		
		@Override
		public View getView(int i, View view, ViewGroup parent) {
			// A recycled view is reused only if its root is the row layout; any other view is
			// replaced by a fresh inflate.
			if(view == null || view.getId() != R.id.fragment_beratung)
				view = inflater.inflate(R.layout.fragment_beratung, parent, false);
			BeratungStore.Beratung beratung = (BeratungStore.Beratung) getItem(i);
			
			TextView beratungName = view.findViewById(R.id.beratung_name);
			TextView beratungUntertitel = view.findViewById(R.id.beratung_untertitel);
			TextView ansprechpartnerUeberschrift = view.findViewById(R.id.beratung_personen_titel);
			TextView ansprechpartnerView = view.findViewById(R.id.beratung_personen);
			TextView sprechzeitenView = view.findViewById(R.id.beratung_awds);
			
			beratungName.setText(beratung.beratung);
			// Example: subtitle "Rechtsberatung" and location "Raum 1" give "Rechtsberatung – Raum
			// 1"; an empty subtitle shows just the location.
			String untertitelText = beratung.untertitel.length() > 0
			                      ? (beratung.untertitel + " \u2013 " + beratung.ort)
			                      : beratung.ort;
			beratungUntertitel.setText(untertitelText);
			ansprechpartnerUeberschrift.setText(String.format("%s:", beratung.personenueberschrift));
			
			// ansprechpartner füllen
			SpannableStringBuilder personen = new SpannableStringBuilder();
			// Contacts with an empty name are skipped, and a non-empty second value follows a tab.
			// The tab stop is maxLen * 19 + 49 px, but at least 350. Example: a longest name of 10
			// characters gives 239, so 350; 20 characters give 429.
			int charWidth = 19; // px, experimentell
			int leftMargin = 49; // px, experimentell
			int tab = charWidth; // px
			int maxLen = 0;
			for(Pair<String, String> ansprechpartner : beratung.ansprechpartner) {
				if(ansprechpartner.first.length() == 0)
					continue;
				if(personen.length() > 0)
					personen.append('\n');
				personen.append(ansprechpartner.first);
				if(ansprechpartner.first.length() > maxLen)
					maxLen = ansprechpartner.first.length();
				if(ansprechpartner.second.length() > 0)
					personen.append("\t ").append(ansprechpartner.second);
			}
			if(personen.length() > 0) {
				tab = Math.max(maxLen * charWidth + leftMargin, 350);
				personen.setSpan(new TabStopSpan.Standard(tab), 0, personen.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			ansprechpartnerView.setText(personen, TextView.BufferType.SPANNABLE);
			
			// Falls leer, ausblenden
			if(beratung.ansprechpartner.size() == 0) {
				ansprechpartnerView.setVisibility(View.GONE);
				ansprechpartnerUeberschrift.setVisibility(View.GONE);
			} else {
				ansprechpartnerView.setVisibility(View.VISIBLE);
				ansprechpartnerUeberschrift.setVisibility(View.VISIBLE);
			}
			
			// Sprechzeiten füllen
			personen.clear();
			personen.append(beratung.textVorAwd);
			for(int k = 0; k < 5; ++k) {
				String zeiten = beratung.sprechzeiten[k];
				// Entries shorter than two characters, such as "" or "-", count as no office hours
				// for that day.
				if(zeiten.length() < 2) continue;
				if(personen.length() > 0) personen.append('\n');
				personen.append(dayLabels[k]).append('\t').append(zeiten);
			}
			// The trailing text always follows a newline, even when nothing came before it.
			personen.append('\n').append(beratung.textNachAwd);
			// A fixed tab of 95 px aligns the hours after the day labels.
			tab = 5 * 19;
			if(personen.length() > 0)
				personen.setSpan(new TabStopSpan.Standard(tab), 0, personen.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sprechzeitenView.setText(personen, TextView.BufferType.SPANNABLE);
			
			ImageButton infoButton = view.findViewById(R.id.btn_info);
			infoButton.setTag(beratung.link);
			
			ImageButton callButton = view.findViewById(R.id.btn_call);
			// Only the first number is used: the text is split at "oder", ',' or ';'. Example:
			// "0228 1, 0228 2" yields "0228 1". The button is enabled and fully opaque only when
			// tel has more than one character, otherwise disabled and dimmed to 0.6.
			String tel = beratung.tel.split("oder|,|;")[0];
			callButton.setTag(tel);
			callButton.setEnabled(beratung.tel.length() > 1);
			callButton.setAlpha(beratung.tel.length() > 1 ? 1f : 0.6f);
			
			ImageButton mailButton = view.findViewById(R.id.btn_mail);
			mailButton.setTag(beratung.email);
			mailButton.setEnabled(beratung.email.length() > 1);
			mailButton.setAlpha(beratung.email.length() > 1 ? 1f : 0.6f);
			
			return view;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public void update(Observable observable, Object data) {
			notifyDataSetChanged();
		}
	}
}
