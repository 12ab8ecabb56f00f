/*
 * Lists student union departments held by the shared DepartmentStore, refreshes its JSON file from
 * the network when the store is empty or its file is older than two days, and hands phone, mail
 * and web actions to other apps. ReferateAdapter reads rows straight from the store, registers
 * itself as observer when built and redraws on every notification; onDestroy removes it again.
 * RefreshTask downloads into a temporary cache file behind a cancelable progress dialog, renames
 * it to the file in the app's files directory on success, then asks the store to load. Network
 * failures end in a retry dialog; screens with nothing to show are closed.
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

public class ReferateActivity extends AppCompatActivity {
    /**
     * Shared instance obtained from getInstance, used both by the activity and by its adapter.
     */
    private DepartmentStore referateRepository;
    private ReferateAdapter referateAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referate);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Passes the application context, which outlives this activity.
        referateRepository = DepartmentStore.getInstance(getApplicationContext());
        ListView referateList = findViewById(R.id.beratungen_container);
        referateAdapter = new ReferateAdapter(this);
        referateList.setAdapter(referateAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The store outlives this screen, so its adapter must stop listening.
        referateRepository.deleteObserver(referateAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_beratungen, menu);
        return true;
    }

    public void onMailClick(View v) {
        // The address comes from the view's tag, which getView sets on the mail button.
        String mail = (String) v.getTag();

        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        mailIntent.setData(Uri.fromParts("mailto", mail, null));
        if (mailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mailIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both handled items and the default case fall through to the superclass, whose result
            // is returned.
            case R.id.action_update:
                (new RefreshTask()).execute();
                break;
            case R.id.action_website:
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse("https://studentunion.example/Referate#main"));
                if (webIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(webIntent);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback für den "Anrufen"-Button
     * Öffnet die Telefon-App mit der Nummer aus dem Tag des Views
     *
     * @param v View
     */
    public void onPhoneClick(View v) {
        // The number comes from the view's tag, which getView sets to the first number of the
        // department's phone field.
        final String telNumber = (String) v.getTag();
        Intent phoneIntent = new Intent(Intent.ACTION_VIEW);
        phoneIntent.setData(Uri.fromParts("tel", telNumber, null));
        if (phoneIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(phoneIntent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes when the store is empty or its file is older than two days (172,800,000 ms). A
        // non-empty store on a metered network asks first; any other case downloads at once
        // without a prompt.
        if (referateRepository.isEmpty() || referateRepository.getFileAge() > 2 * DateUtils.DAY_IN_MILLIS) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean showPrompt = !referateRepository.isEmpty() && connManager.isActiveNetworkMetered();

            if (!showPrompt) {
                (new RefreshTask()).execute();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(referateRepository.isEmpty() ? R.string.noch_keine_beratungsliste : R.string.beratungsliste_alt);
                builder.setPositiveButton(R.string.ja_aktualisieren, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        (new RefreshTask()).execute();
                    }
                });
                // Declining only closes the screen when there is nothing to show.
                builder.setNegativeButton(R.string.nein, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (referateRepository.isEmpty())
                            finish();
                    }
                });
                builder.show();
            }
        }
    }

    public void onWebClick(final View v) {
        // The address is the tag set in getView, with the "#main" anchor appended.
        String address = String.valueOf(v.getTag());
        Intent webIntent = new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(address + "#main"));

        if (webIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(webIntent);
        }
    }

    /**
     * Row count, items and ids are read from the store on each call, so the list always mirrors
     * its current content.
     */
    public class ReferateAdapter extends BaseAdapter implements Observer {
        private final LayoutInflater inflater;
        /**
         * Labels for Monday to Friday; index i matches hours[i] in getView.
         */
        private final String dayLabels[] = {"Mo:", "Di:", "Mi:", "Do:", "Fr:"};

        public ReferateAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            referateRepository.addObserver(this);
        }

        @Override
        public int getCount() {
            return referateRepository.size();
        }

        @Override
        public Object getItem(int position) {
            return referateRepository.getDepartment(position);
        }

        @Override
        public long getItemId(int position) {
            // With stable ids declared, department ids must be unique within the store.
            return referateRepository.getDepartment(position).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused only when its id is R.id.fragment_referate; any other view
            // is replaced by a freshly inflated row.
            if (convertView == null || convertView.getId() != R.id.fragment_referate)
                convertView = inflater.inflate(R.layout.fragment_beratung, parent, false);

            DepartmentStore.Department refItem = (DepartmentStore.Department) getItem(position);
            TextView nameView = convertView.findViewById(R.id.beratung_name);
            TextView lageView = convertView.findViewById(R.id.beratung_untertitel);
            TextView ansprechTextView = convertView.findViewById(R.id.beratung_personen_titel);
            TextView ansprechView = convertView.findViewById(R.id.beratung_personen);
            TextView awdsView = convertView.findViewById(R.id.beratung_awds);

            nameView.setText(refItem.name);
            lageView.setText(refItem.location);
            ansprechTextView.setText(String.format("%s:", refItem.peopleHeading));

            SpannableStringBuilder ansprechText = new SpannableStringBuilder();
            int maxNameLength = 0;

            // Formatiere die Ansprechliste (Raumnummer und Name)
            for (Pair<String, String> ansprechItem : refItem.staff) {
                // Entries with an empty first part are skipped entirely; the second part, when
                // present, follows after a tab.
                if (ansprechItem.first.length() == 0)
                    continue;

                if (ansprechText.length() > 0)
                    ansprechText.append('\n');

                ansprechText.append(ansprechItem.first);

                // TODO: Weil Leerzeichen in einer proportionalen Schriftart nicht gleich breit wie
                // Zeichen sind, wird diese Schätzung ziemlich irrelevant.
                if (ansprechItem.first.length() > maxNameLength)
                    maxNameLength = ansprechItem.first.length();

                if (ansprechItem.second.length() > 0)
                    ansprechText.append("\t ").append(ansprechItem.second);
            }

            if (ansprechText.length() > 0) {
                // Setze einen Tab hinter den längsten Eintrag (geschätzt, mindestens 350 px)
                int tabWidthPixels = Math.max(maxNameLength * 19 + 49, 350);
                ansprechText
                        .setSpan(new TabStopSpan.Standard(tabWidthPixels),
                                0, ansprechText.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            ansprechView.setText(ansprechText, TextView.BufferType.SPANNABLE);

            // TODO: Gehört in einen style
            if (refItem.staff.size() == 0) {
                ansprechView.setVisibility(View.GONE);
                ansprechTextView.setVisibility(View.GONE);
            } else {
                ansprechView.setVisibility(View.VISIBLE);
                ansprechTextView.setVisibility(View.VISIBLE);
            }

            // Zeige die AWDS der Woche
            ansprechText.clear();
            // The same builder is reused to build the office-hours text.
            ansprechText.append(refItem.textBeforeHours);

            // Five weekdays; an entry shorter than two characters, such as "-", counts as no hours
            // and is skipped.
            for (int i = 0; i < 5; i++) {
                String hours = refItem.hours[i];
                if (hours.length() < 2)
                    continue;

                if (ansprechText.length() > 0)
                    ansprechText.append('\n');

                ansprechText.append(dayLabels[i])
                        .append('\t')
                        .append(hours);
            }

            // Text nach den Sprechzeiten anhängen
            ansprechText.append('\n')
                    .append(refItem.textAfterHours);

            if (ansprechText.length() > 0) {
                // A fixed tab aligns the hours behind the day labels.
                int tabWidthPixels = 95;
                ansprechText
                        .setSpan(new TabStopSpan.Standard(tabWidthPixels),
                                0, ansprechText.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            awdsView.setText(ansprechText, TextView.BufferType.SPANNABLE);

            // Setze den Link für den Info-Button (@id/btn_info)
            ImageButton infoButton = convertView.findViewById(R.id.btn_info);
            // Each button's tag carries the data its click handler reads: the link for onWebClick,
            // the phone number and the mail address.
            infoButton.setTag(refItem.link);

            ImageButton callButton = convertView.findViewById(R.id.btn_call);
            // Splitting on "oder", comma or semicolon keeps only the first number, e.g. "111 oder
            // 222" gives "111 "; fields of at most one character disable and dim the button.
            callButton.setTag(refItem.phone.split("oder|,|;")[0]);
            callButton.setEnabled(refItem.phone.length() > 1);
            callButton.setAlpha(refItem.phone.length() > 1 ? 1.0f : 0.6f);

            ImageButton mailButton = convertView.findViewById(R.id.btn_mail);
            mailButton.setTag(refItem.email);
            mailButton.setEnabled(refItem.email.length() > 1);
            mailButton.setAlpha(refItem.email.length() > 1 ? 1.0f :  0.6f);

            return convertView;
        }

        @Override
        public void update(Observable observable, Object o) {
            // Any notification from the store redraws the whole list.
            notifyDataSetChanged();
        }
    }

    // Lädt die Referatsliste herunter; der Fortschritt wird im Dialog angezeigt
    class RefreshTask extends AsyncTask<Void, Integer, Boolean> implements DialogInterface.OnCancelListener {
        /**
         * Each task writes the download to a temporary cache file and replaces the target only
         * after a complete, non-empty read, so a broken download leaves the existing file
         * untouched.
         */
        private final String url = "https://www.studentunion.example/Spezial:UnionData/referate.json";
        private final ProgressDialog progressDialog;
        private final File targetFile;
        private final File tempFile;
        /**
         * Volatile because onCancel sets it on the main thread while the background loop reads it.
         */
        private volatile boolean cancelled;

        RefreshTask() {
            progressDialog = new ProgressDialog(ReferateActivity.this);
            targetFile = new File(getFilesDir(), "referate.json");
            tempFile = new File(getCacheDir(), "referate.json.tmp");
        }

        /**
         * Only raises the flag; the loop notices it after writing the current chunk and returns
         * false.
         */
        public void cancelDownload() {
            Log.d("DownloadReferateAsync", "Download abgebrochen");
            cancelled = true;
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            try {
                // The first connection is used only for the length; the data comes from a second
                // request through openStream.
                URL url = new URL(RefreshTask.this.url);
                URLConnection connection = url.openConnection();
                connection.setUseCaches(true);
                connection.connect();

                // die Länge der Datei
                int lengthOfFile = connection.getContentLength();
                if (lengthOfFile < 0)
                    lengthOfFile = connection.getHeaderFieldInt("X-Original-Content-Length", -1);
                Log.d("DownloadReferateAsync", "Dateigröße: " + lengthOfFile);

                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(tempFile);
                byte data[] = new byte[1024];

                long total = 0;
                int count;

                // Publishing 0 switches the dialog to determinate; later values are percentages,
                // e.g. 25,600 of 50,000 bytes give 51.
                if (lengthOfFile > 0) publishProgress(0);
                while ((count = input.read(data)) != -1) {
                    total += count;

                    // publishing the progress....
                    if (lengthOfFile > 0)
                        publishProgress((int) (total * 100 / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);

                    if (cancelled) {
                        return false;
                    }
                }

                // Streams schließen
                output.flush();
                output.close();
                input.close();
                // An empty download returns false; otherwise the result of the rename decides
                // success.
                if (total > 0)
                    return tempFile.renameTo(targetFile);
            } catch (Exception ignored) {
            }
            // Reached on any exception and on an empty download; onPostExecute then shows the
            // error dialog or finishes. A cancel returns false from the loop above.
            return false;
        }

        /**
         * Die neue Datei wurde geladen
         *
         * @param result true, wenn die neue Datei richtig geladen wurde
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // After a rotation the task outlives its activity, whose windows are gone then.
            if (!isDestroyed()) progressDialog.dismiss();
            // On success the store reloads; the adapter redraws once the store notifies its
            // observers.
            if (result) {
                referateRepository.load();
            } else if (!cancelled) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReferateActivity.this);
                builder.setMessage(R.string.beratungen_download_fehler);
                builder.setPositiveButton(R.string.erneut_versuchen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        (new RefreshTask()).execute();
                    }
                });
                builder.setNegativeButton(R.string.abbrechen, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (referateRepository.isEmpty())
                            finish();
                    }
                });
                if (!isDestroyed()) builder.show();
            } else if (referateRepository.isEmpty()) {
                finish();
            }

            // Resets the flag for the next run.
            cancelled = false;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            int i = progress[0];
            Log.d("DownloadReferateAsync", Integer.toString(i) + " %");
            // The first 0 switches off the indeterminate bar shown since onPreExecute.
            if (i == 0)
                progressDialog.setIndeterminate(false);
            progressDialog.setProgress(i);
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancelDownload();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A null number format hides the counter; the cancelable dialog routes Back to
            // onCancel and so to cancelDownload, and a maximum of 100 matches the published
            // percentages.
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setOnCancelListener(this);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.setMessage("Referatsliste wird aktualisiert…");
            progressDialog.show();

            cancelled = false;
        }
    }
}
