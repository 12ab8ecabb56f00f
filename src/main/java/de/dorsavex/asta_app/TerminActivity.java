/*
 * Lists appointments grouped by day in an expandable list that reads from AppointmentStore, and
 * refreshes the store by downloading a JSON file. The activity and TerminAdapter both register as
 * observers of the store: on each notification the adapter notifies its list and the activity
 * expands every group, and onDestroy removes both. DownloadTask streams the file into the cache
 * directory, renames it into the files directory and then asks the store to reload. onStart starts
 * a download when the stored file is older than one day. A child tap opens a context menu whose
 * entry is kept in selectedEntry until the menu closes.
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
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class TerminActivity extends AppCompatActivity implements Observer, AbsListView.OnScrollListener {

    private ExpandableListView listView;

    private AppointmentStore store;
    /**
     * The entry under the open context menu. onCreateContextMenu sets it and onContextMenuClosed
     * clears it, so the item handler returns false when it is absent.
     */
    private AppointmentStore.Appointment selectedEntry;
    private ActionBar actionBar;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (selectedEntry == null) return false;
        switch (item.getItemId()) {
            case R.id.action_termin_add:
                String organizer = this.selectedEntry.organizer;
                if (organizer == null) organizer = "Campus-Verein";

                // The description is the entry text, a blank line, the entry URL, and a "(via
                // source)" note for every source except the one compared here.
                StringBuilder descriptionBuilder = new StringBuilder();
                if (this.selectedEntry.description != null)
                    descriptionBuilder.append(this.selectedEntry.description).append("\n\n");
                descriptionBuilder.append(this.selectedEntry.url);
                if (!this.selectedEntry.source.equals("AStA-Wiki"))
                    descriptionBuilder.append("\n\n(via ").append(this.selectedEntry.source).append(')');

                // The title adds the organizer in brackets when there is one; for example, name
                // "Lecture" with organizer "Team" gives "Lecture (Team)".
                String title;
                if (this.selectedEntry.organizer != null)
                    title = this.selectedEntry.name + " (" + this.selectedEntry.organizer + ")";
                else
                    title = this.selectedEntry.name;

                // Builds an edit request for any app that handles the event item type. Times are
                // milliseconds since the epoch, and a missing end leaves endTime out.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("title", title);
                intent.putExtra("beginTime", this.selectedEntry.start.getTime());
                if (this.selectedEntry.end != null)
                    intent.putExtra("endTime", this.selectedEntry.end.getTime());
                if (this.selectedEntry.location != null)
                    intent.putExtra("eventLocation", this.selectedEntry.location);
                intent.putExtra("allDay", false);
                if (this.selectedEntry.organizer != null)
                    intent.putExtra("organizer", organizer);
                intent.putExtra("description", descriptionBuilder.toString());
                // resolveActivity guards against a missing handler, which would make startActivity
                // throw. The calendar case tells the user, while the browser case below silently
                // does nothing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.error_kein_kalender,
                            Toast.LENGTH_SHORT).show();
                }
                return true;

            case R.id.action_termin_open:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(this.selectedEntry.url.toString()));
                if (browserIntent.resolveActivity(getPackageManager()) != null)
                    startActivity(browserIntent);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        selectedEntry = null;
        super.onContextMenuClosed(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_termine);

        Toolbar toolbar = this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        // actionBar is used here and in onScroll without a null check, so the toolbar must be
        // installed as the support action bar first.
        this.actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        this.store = AppointmentStore.getInstance(getApplicationContext());

        listView = this.findViewById(R.id.list_termine);
        // The adapter registers itself with the store in its constructor. It must be attached
        // before update runs, because update reads it back from the list view to expand the
        // groups.
        TerminAdapter adapter = new TerminAdapter(this);
        listView.setAdapter(adapter);
        store.addObserver(this);
        // Called directly so the current data shows expanded without waiting for a store
        // notification.
        this.update(store, null);
        listView.setOnScrollListener(this);
        registerForContextMenu(listView);
        // A child tap opens that row's context menu instead of selecting it; returning true marks
        // the click as handled.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                parent.showContextMenuForChild(v);
                return true;
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ExpandableListAdapter adapter = this.listView.getExpandableListAdapter();
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        long packedPosition = info.packedPosition;
        int posChild = ExpandableListView.getPackedPositionChild(packedPosition);
        int posGroup = ExpandableListView.getPackedPositionGroup(packedPosition);
        // Packed positions carry a child index of -1 for day headers, so a long press on a header
        // adds no items and leaves selectedEntry untouched.
        if (posChild == -1 || posGroup == -1)
            return; // not a child
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_termin, menu);
        // The entry is looked up through the adapter, which reads the store, so it reflects the
        // store at the moment the menu is created.
        selectedEntry = (AppointmentStore.Appointment) adapter.getChild(posGroup, posChild);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Die Optionen-Leiste wird aufgebaut.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_termine, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_update) {
            // Each refresh uses a new task instance, because an AsyncTask runs only once.
            new DownloadTask().execute();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The store outlives this screen, so the screen and its adapter must stop listening.
        store.deleteObserver(this);
        store.deleteObserver((TerminAdapter) listView.getExpandableListAdapter());
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Maps the first visible flat row to a group/child pair. The title shows that day's date
        // only when the top row is a child of a group after the first and that group has more than
        // two entries, e.g. child 1 of group 3 holding 5 entries. A header row, group 0, or a
        // group with at most two entries restores the screen title.
        long pos = this.listView.getExpandableListPosition(firstVisibleItem);
        int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
        int childPosition = ExpandableListView.getPackedPositionChild(pos);
        TerminAdapter adapter = (TerminAdapter) this.listView.getExpandableListAdapter();
        if (groupPosition <= 0 || childPosition < 0
                || adapter.getChildrenCount(groupPosition) <= 2) {
            this.actionBar.setTitle(R.string.title_activity_termine);
        } else {
            try {
                this.actionBar.setTitle(adapter.formatGroupDate(groupPosition));
            } catch (IndexOutOfBoundsException e) {
                this.actionBar.setTitle(R.string.title_activity_termine);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes when the file is more than DAY_IN_MILLIS (86,400,000 ms) old. The user is
        // asked first only if entries already exist and the active network is metered; with an
        // empty store, the download starts at once.
        long age = this.store.getFileAgeMillis();
        if (age > DateUtils.DAY_IN_MILLIS) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean confirmation = !this.store.isEmpty() && connectivityManager.isActiveNetworkMetered();

            if (!confirmation) {
                new DownloadTask().execute();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.store.isEmpty() ? R.string.noch_keine_termine : R.string.termine_nicht_aktuell);
            builder.setPositiveButton(R.string.ja_aktualisieren, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new DownloadTask().execute();
                }
            });
            builder.setNegativeButton(R.string.nein, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Declining leaves the screen only when there is nothing to show.
                    if (TerminActivity.this.store.isEmpty())
                        TerminActivity.this.finish();
                }
            });
            builder.show();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Expands every group after each store change so that new days appear opened; the adapter
        // refreshes its rows through its own observer.
        ExpandableListView view = TerminActivity.this.listView;
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        // Alle Gruppen ausklappen
        for (int i = 0; i < adapter.getGroupCount(); i++)
            view.expandGroup(i);
    }

    /**
     * Each instance downloads once, and cancelling is cooperative: the dialog sets the volatile
     * flag, and the read loop checks it.
     */
    class DownloadTask extends AsyncTask<Void, Integer, Boolean> implements DialogInterface.OnCancelListener {
        private final String url = "https://www.campus-app.example/Spezial:Bonnboard/json";
        private final ProgressDialog progressDialog;
        private final File targetFile;
        private final File tempFile;
        private volatile boolean cancelled;

        DownloadTask() {
            progressDialog = new ProgressDialog(TerminActivity.this);
            // The download goes to a temporary file in the cache and is renamed into place only
            // after a full read, so a cancelled or failed transfer never replaces the existing
            // file.
            this.targetFile = new File(TerminActivity.this.getFilesDir(), "termine.json");
            this.tempFile = new File(TerminActivity.this.getCacheDir(), "termine.json.tmp");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts indeterminate; the first progress update of 0 switches it to a 0–100 bar.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setOnCancelListener(this);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.setMax(100);
            progressDialog.setMessage("Termine werden aktualisiert…");
            progressDialog.show();
            this.cancelled = false;
        }

        public void cancel() {
            Log.d("DownloadTermineAsync", "Download abgebrochen");
            this.cancelled = true;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel();
        }

        @Override
        protected Boolean doInBackground(Void... parameter) {
            try {
                URL targetUrl = new URL(this.url);
                URLConnection connection = targetUrl.openConnection();
                // This connection is used only to read the length. The body is then read through
                // openStream, which opens a separate connection to the same URL.
                connection.setUseCaches(true);
                connection.connect();

                int fileLength = connection.getContentLength();
                // Falls back to a custom header when the standard length is unknown (-1). Without
                // any length there is no way to compute percentages, so the download counts as
                // failed.
                if (fileLength < 0) fileLength = connection.getHeaderFieldInt("X-Original-Content-Length", -1);
                Log.d("DownloadTermineAsync", "Dateigröße: " + fileLength);

                if (fileLength < 0)
                    return false;
                InputStream input = new BufferedInputStream(targetUrl.openStream());

                OutputStream output = new FileOutputStream(this.tempFile);
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                this.publishProgress(0);
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Computed in long to avoid int overflow: 524,288 bytes read of a
                    // 2,097,152-byte file gives 524288*100/2097152 = 25.
                    this.publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);

                    // Checked after each chunk of up to 1024 bytes; a cancel returns false before
                    // the rename, so the old file stays.
                    if (cancelled)
                        return false;
                }

                output.flush();
                output.close();
                input.close();

                // A failed rename reports false, which is handled like any other failed download.
                return this.tempFile.renameTo(targetFile);
            } catch (Exception e) {
                return false;
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            int prog = progress[0];
            Log.d("DownloadTermineAsync", Integer.toString(prog) + " %");
            // Runs on the UI thread; 0 is published once before reading starts and switches the
            // dialog to determinate.
            if (prog == 0)
                progressDialog.setIndeterminate(false);
            progressDialog.setProgress(prog);
        }

        protected void onPostExecute(Boolean success) {
            // After a rotation the task outlives its activity, whose windows are gone then.
            if (!isDestroyed()) progressDialog.dismiss();
            if (success) {
                AppointmentStore.getInstance(TerminActivity.this).reload();
            } else if (!cancelled) {
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder(TerminActivity.this);
                errorBuilder.setMessage("Der Download ist fehlgeschlagen.\n\n" +
                        "Besteht vielleicht keine Internetverbindung?");
                errorBuilder.setPositiveButton("Erneut versuchen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new DownloadTask().execute();
                    }
                }).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (TerminActivity.this.store.isEmpty())
                            TerminActivity.this.finish();
                    }
                });
                if (!isDestroyed()) errorBuilder.show();
            } else {
                // A user cancel shows nothing and leaves the screen only if the store is still
                // empty.
                if (TerminActivity.this.store.isEmpty())
                    TerminActivity.this.finish();
            }
            cancelled = false;
        }
    }

    /**
     * Reads every value straight from the store on each call and holds no copy. On each store
     * notification, notifyDataSetChanged makes the list query it again.
     */
    public static class TerminAdapter extends BaseExpandableListAdapter implements Observer {

        private LayoutInflater inflater;
        private DateFormat dateFormat, timeFormat;
        private AppointmentStore store;

        public TerminAdapter(Context context) {
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.store = AppointmentStore.getInstance(context);
            this.store.addObserver(this);
            String datePattern, timePattern;
            // Skeletons become locale-specific patterns, so field order and separators follow the
            // device locale.
            datePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE, dd.MM.yyyy");
            timePattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "HH:mm");
            this.dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
            this.timeFormat = new SimpleDateFormat(timePattern, Locale.getDefault());
        }

        public String formatGroupDate(int groupPosition) {
            return this.dateFormat.format(this.store.getDay(groupPosition).date);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return this.store.getDay(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Combines the child index with the day's timestamp by XOR; for example, a group id of
            // 1000 and child 3 give 1003.
            return childPosition ^ getGroupId(groupPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {

            // A recycled view is reused only if its root id marks it as an appointment row; any
            // other view is replaced by a freshly inflated one.
            if (convertView == null || convertView.getId() != R.id.fragment_termin)
                convertView = this.inflater.inflate(R.layout.fragment_termin, parent, false);

            AppointmentStore.Appointment item = this.store.getDay(groupPosition).get(childPosition);

            TextView time = convertView.findViewById(R.id.termin_zeit);
            TextView name = convertView.findViewById(R.id.termin_name);
            TextView organizer = convertView.findViewById(R.id.termin_veranstalter);
            TextView location = convertView.findViewById(R.id.termin_ort);
            TextView description = convertView.findViewById(R.id.termin_beschreibung);
            ImageView icon = convertView.findViewById(R.id.termin_bonnboard);

            // Shows "start – end" when an end exists, otherwise the start alone, both in the
            // localized time pattern.
            if (item.end != null)
                time.setText(this.timeFormat.format(item.start) + " – " +
                        this.timeFormat.format(item.end));
            else
                time.setText(this.timeFormat.format(item.start));
            name.setText(item.name);
            organizer.setText(item.organizer != null ? item.organizer : "Campus-Verein");
            // A missing location is hidden with GONE so it takes no space, and its text is cleared
            // because rows are recycled.
            if (item.location == null) {
                location.setText("");
                location.setVisibility(View.GONE);
            } else {
                location.setText(item.location);
                location.setVisibility(View.VISIBLE);
            }
            if (item.description == null) {
                description.setText("");
            } else {
                // Texts over 202 characters are cut to 200 plus an ellipsis, so 250 characters
                // become 201; texts of 201 or 202 characters are kept whole.
                description.setText(item.description.length() > 202 ?
                        (item.description.substring(0, 200) + '…') : item.description);
            }
            // INVISIBLE keeps the icon's space, so rows line up whatever the source.
            icon.setVisibility(item.source.equals("Bonnboard") ?
                    View.VISIBLE : View.INVISIBLE);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this.store.getDay(groupPosition).size();
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.store.getDay(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.store.getDayCount();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The day's timestamp in milliseconds serves as the group id and as the base for child
            // ids.
            return this.store.getDay(groupPosition).date.getTime();
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Same recycling rule as for child rows, checked against the group layout's root id.
            if (convertView == null || convertView.getId() != R.id.fragment_mensaplan_group)
                convertView = this.inflater.inflate(R.layout.fragment_mensaplan_group, parent, false);

            TextView nameField = convertView.findViewById(R.id.group_name);
            AppointmentStore.DayAppointments data = this.store.getDay(groupPosition);
            nameField.setText(this.dateFormat.format(data.date));

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void update(Observable observable, Object data) {
            this.notifyDataSetChanged();
        }

    }
}
