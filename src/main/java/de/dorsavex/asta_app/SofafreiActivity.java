/*
 * Shows the entries of a shared FreeRoomStore in a list under a description header, and lets the
 * user expand a row, call or mail the poster, or open a form through the floating button. On
 * start, on resume and on the update menu action, a background task downloads JSON into a cache
 * file and, on a 2xx reply, calls the store's load method. EntryAdapter observes the store and
 * redraws the list whenever the store notifies it. Each row's expanded state is kept on its
 * FreeRoom item, so rows redrawn by the adapter show the same state. The adapter is registered as
 * an observer in onCreate and removed in onDestroy.
 */
package de.dorsavex.asta_app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class SofafreiActivity
        extends AppCompatActivity
        implements HeaderListAdapter.HeaderViewProvider,
        AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Shared store obtained with the application context; the adapter asks it for its entry list
     * on every call instead of keeping a copy.
     */
    private FreeRoomStore repository;
    private EntryAdapter adapter;
    private FloatingActionButton addButton;


    /**
     * Walks up the parent chain and returns the ancestor whose own parent is an AdapterView, which
     * is the row view. For a button inside a nested row layout inside the ListView, view moves
     * from the button to the inner layout to the row root, then stops because the next parent is
     * the list. Returns null when no AdapterView ancestor exists.
     */
    private View findListItem(View view) {
        ViewParent p = view.getParent();
        while (p instanceof View) {
            if (p instanceof AdapterView<?>) {
                return view;
            }
            view = (View) p;
            p = view.getParent();
        }
        return null;
    }

    /**
     * Inflates the description layout only when no reusable view is passed in; otherwise the given
     * view is returned unchanged.
     */
    @Override
    public View getHeaderView(View convertedView, ViewGroup parent) {
        LayoutInflater inflater =
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertedView == null) {
            convertedView = inflater.inflate(R.layout.fragment_sofafrei_beschreibung, parent, false);
        }
        return convertedView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sofafrei);

        addButton = findViewById(R.id.fab);
        // The floating button opens SofafreiFormularActivity.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SofafreiFormularActivity.class);
                startActivity(intent);
            }
        });

        repository = FreeRoomStore.getInstance(getApplicationContext());
        // Runs before the adapter is created. Clearing isExpanded makes every row start collapsed.
        repository.clearExpandedFlags();
        // The adapter is wrapped in HeaderListAdapter for display. The inner adapter is registered
        // with the store, so store notifications reach the rows.
        adapter = new EntryAdapter(this);
        HeaderListAdapter headerListAdapter = new HeaderListAdapter(this, adapter);
        repository.addObserver(adapter);
        listView = findViewById(R.id.container);
        listView.setAdapter(headerListAdapter);
        // Taps on rows reach onItemClick, and so do the synthetic clicks fired by onLessClick.
        listView.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sofafrei, menu);
        return true;
    }


    /**
     * Expanding or collapsing a row also writes item.isExpanded. getView reads it to decide which part
     * is visible, so a recycled view shows the right state after scrolling.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        final View trigger = view.findViewById(R.id.sofafrei_more);
        final View details = view.findViewById(R.id.sofafrei_details);
        final FreeRoomStore.FreeRoom item = (FreeRoomStore.FreeRoom) parent.getItemAtPosition(pos);
        // A visible trigger means the row is collapsed, so this tap expands it; otherwise the tap
        // collapses it.
        if (trigger.getVisibility() == View.VISIBLE) {
            trigger.setVisibility(View.GONE);
            details.setVisibility(View.VISIBLE);
            item.isExpanded = true;
        } else {
            trigger.setVisibility(View.VISIBLE);
            details.setVisibility(View.GONE);
            item.isExpanded = false;
        }
    }

    /**
     * Finds the row that holds the tapped view and that row's position, then fires a normal item
     * click on it. This toggles the row through onItemClick, exactly as a tap on the row would.
     */
    public void onLessClick(View view) {
        final int position = listView.getPositionForView(view);
        final View listItem = findListItem(view);
        listView.performItemClick(listItem, position,
                listView.getItemIdAtPosition(position));
    }

    public void onMailClick(View view) {
        // The tag was set in getView to the entry's email. If no installed app handles the mailto
        // intent, nothing happens.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.fromParts("mailto", (String) view.getTag(), null));
        if (emailIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(emailIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each selection of the update action starts a fresh download task. The call to super
        // still runs, and its result is returned.
        if (id == R.id.action_update) {
            new SofafreiDownloadTask().execute();
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPhoneClick(View view) {
        // The tag holds the first part of the entry's phone text. The tel URI is handed to an app
        // that views it, and nothing happens if none exists.
        Intent phoneIntent = new Intent(Intent.ACTION_VIEW);
        phoneIntent.setData(Uri.fromParts("tel", (String) view.getTag(), null));
        if (phoneIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(phoneIntent);
        }
    }

    /*
     * Lifecycle
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The store outlives this screen, so its adapter must stop listening.
        repository.deleteObserver(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android calls onResume after onStart, so opening the screen launches one task from each
        // method.
        new SofafreiDownloadTask().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        new SofafreiDownloadTask().execute();
    }

    /**
     * Shows the progress bar before running and hides it afterwards. The result is the HTTP status
     * code, or -2 for a connection failure and -1 for any other exception.
     */
    class SofafreiDownloadTask extends AsyncTask<Void, Void, Integer> {
        private final String url = "https://www.campus-portal.example/Spezial:Sofafrei/json";
        /**
         * Lives in the app cache directory and is overwritten by each successful download.
         */
        private final File cacheFile = new File(getCacheDir(), "sofafrei.json");

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                URL url = new URL(this.url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setUseCaches(true);
                con.setDoOutput(false);
                con.setDoInput(true);

                con.connect();

                int responseCode = con.getResponseCode();
                // Only a 2xx reply touches the cache file. For example, a 404 is returned as is
                // and the previous file stays in place.
                if (responseCode >= 200 && responseCode < 300) {
                    BufferedInputStream input = new BufferedInputStream(url.openStream());
                    OutputStream output = new FileOutputStream(cacheFile);

                    byte data[] = new byte[1024];
                    int count;

                    // Copies the body in chunks of up to 1024 bytes; read returns -1 at the end of
                    // the stream.
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();
                }
                con.disconnect();

                return responseCode;

            } catch (ConnectException e) {

                // This catch must come before the general Exception catch, because
                // ConnectException is a subclass and would otherwise be unreachable.
                Log.d("LoadEntriesAsync", "Verbindungsfehler", e);
                return -2;

            } catch (Exception e) {

                Log.d("LoadEntriesAsync", "Exception", e);
                return -1;

            }
        }

        @Override
        protected void onPostExecute(Integer code) {

            findViewById(R.id.progressBar).setVisibility(View.GONE);

            // A 2xx code makes the store load. A 500 shows the server error text and -2 shows the
            // no-connection text. Anything else, such as 404 or -1, shows the unknown-error text.
            if (code >= 200 && code < 300) {
                repository.load();
            } else {
                String errorDesc;
                switch (code) {
                    case 500:
                        errorDesc = getString(R.string.error_serverfehler);
                        break;
                    case -2:
                        errorDesc = getString(R.string.error_keine_verbindung_bewertungen);
                        break;
                    case -1:
                    default:
                        errorDesc = getString(R.string.error_unbekannter_fehler);
                }
                Toast.makeText(getApplicationContext(), errorDesc, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);

        }
    }

    /**
     * Reads the store's current list on every call, so its contents change only when the store's
     * list changes. It redraws through update whenever the store notifies its observers.
     */
    public class EntryAdapter extends BaseAdapter implements Observer {
        private LayoutInflater inflater;
        private SimpleDateFormat dateFormat;

        public EntryAdapter(Context context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            String format;
            // Before API 18 a fixed day.month.year pattern is used. From API 18 on, the same
            // fields are arranged in the default locale's preferred order.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                format = "dd.MM.yyyy";
            } else {
                format = DateFormat.getBestDateTimePattern(Locale.getDefault(), "dd.MM.yyyy");
            }
            dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        }

        @Override
        public FreeRoomStore.FreeRoom getItem(int i) {
            List<FreeRoomStore.FreeRoom> entries = repository.getEntries();
            // A null list from the store counts as empty, so getItem returns null and getCount
            // returns 0.
            if (entries == null) {
                return null;
            } else {
                return entries.get(i);
            }
        }

        @Override
        public int getCount() {
            List<FreeRoomStore.FreeRoom> entries = repository.getEntries();
            if (entries == null) {
                return 0;
            } else {
                return entries.size();
            }
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so ids change when entries move, which matches
            // hasStableIds returning false.
            return i;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public void update(Observable observable, Object object) {
            // Both arguments are ignored; any notification triggers a full redraw.
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View convertedView, ViewGroup viewGroup) {
            // Row views are recycled, so everything below, including each visibility, is set again
            // on every call so no state from another entry survives.
            if (convertedView == null) {
                convertedView = inflater.inflate(R.layout.fragment_sofafrei_eintrag, viewGroup, false);
            }
            FreeRoomStore.FreeRoom item = getItem(i);
            if (item != null) {

                // A missing date leaves its text empty. The posted date is shown relative to now,
                // while the availability dates use the absolute pattern chosen in the constructor.
                CharSequence postedDate = "";
                if (item.date != null) {
                    long millis = item.date.getTime();
                    postedDate = DateUtils.getRelativeTimeSpanString(SofafreiActivity.this, millis, true);
                }

                String availfromDate = "";
                if (item.from != null) {
                    long millis = item.from.getTime();
                    availfromDate = dateFormat.format(millis);
                }

                String availtillDate = "";
                if (item.until != null) {
                    long millis = item.until.getTime();
                    availtillDate = dateFormat.format(millis);
                }

                ((TextView) convertedView.findViewById(R.id.sofafrei_posted_entry)).setText(postedDate);
                ((TextView) convertedView.findViewById(R.id.sofafrei_city_entry)).setText(item.city);
                if (item.hasOwnRoom) {
                    ((TextView) convertedView.findViewById(R.id.sofafrei_separateroom_entry)).setText(R.string.ja);
                } else {
                    ((TextView) convertedView.findViewById(R.id.sofafrei_separateroom_entry)).setText(R.string.nein);
                }
                ((TextView) convertedView.findViewById(R.id.sofafrei_availfrom_entry)).setText(availfromDate);
                ((TextView) convertedView.findViewById(R.id.sofafrei_availtill_entry)).setText(availtillDate);
                ((TextView) convertedView.findViewById(R.id.sofafrei_name_entry)).setText(item.name);
                ((TextView) convertedView.findViewById(R.id.sofafrei_street_entry)).setText(item.address);
                ((TextView) convertedView.findViewById(R.id.sofafrei_sleepingplace_entry)).setText(item.accommodationType);
                ((TextView) convertedView.findViewById(R.id.sofafrei_space_entry)).setText(item.count);
                ((TextView) convertedView.findViewById(R.id.sofafrei_comment_entry)).setText(item.description);
                TextView v = convertedView.findViewById(R.id.sofafrei_geschlecht);
                // True when exactly one flag is set. Male only shows the male-only text and female
                // only shows the female-only text, while both or neither hides the label.
                if ((item.maleAllowed && !item.femaleAllowed) || (item.femaleAllowed && !item.maleAllowed)) {
                    v.setVisibility(View.VISIBLE);
                    v.setText(item.maleAllowed ? R.string.sofafrei_nur_m : R.string.sofafrei_nur_w);
                } else {
                    v.setVisibility(View.GONE);
                }

                ImageButton callButton = convertedView.findViewById(R.id.btn_call);
                // The phone text is split on "oder", commas or semicolons, and only the first
                // piece is kept. For example, "0123 oder 0456" gives the tag "0123 " with its
                // trailing space. Enabling checks the whole text, so it needs at least two
                // characters; otherwise the button is disabled and dimmed to 0.6 alpha.
                callButton.setTag(item.phone.split("oder|,|;")[0]);
                callButton.setEnabled(item.phone.length() > 1);
                callButton.setAlpha(item.phone.length() > 1 ? 1.0f : 0.6f);

                ImageButton mailButton = convertedView.findViewById(R.id.btn_mail);
                // The email is used as is for the tag, with the same two-character rule for
                // enabling and dimming.
                mailButton.setTag(item.email);
                mailButton.setEnabled(item.email.length() > 1);
                mailButton.setAlpha(item.email.length() > 1 ? 1.0f : 0.6f);

                // Restores the state stored by onItemClick, so a recycled view shows this entry's
                // expansion and not the previous entry's.
                if (item.isExpanded) {
                    convertedView.findViewById(R.id.sofafrei_more).setVisibility(View.GONE);
                    convertedView.findViewById(R.id.sofafrei_details).setVisibility(View.VISIBLE);
                } else {
                    convertedView.findViewById(R.id.sofafrei_more).setVisibility(View.VISIBLE);
                    convertedView.findViewById(R.id.sofafrei_details).setVisibility(View.GONE);
                }
            }
            return convertedView;
        }
    }

}
