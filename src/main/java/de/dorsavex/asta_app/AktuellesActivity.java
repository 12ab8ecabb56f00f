/*
 * Shows a two-tab screen. One tab is a web page loaded in a WebView, restyled by injected CSS and
 * fading in once loaded, with an error view for connection failures. The other tab is a newspaper
 * page showing a cached image, with a button that opens the PDF link externally. Each onStart runs
 * DownloadZeitungTask: it fetches the JSON metadata, refreshes the image when it is missing or
 * older than the recorded change time, and then reloads the shared Newspaper singleton. That
 * reload notifies every registered ZeitungFragment, which redraws its image and button.
 */
package de.dorsavex.asta_app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import app.io.IOUtils;
import app.util.CssStringEscaper;

public class AktuellesActivity extends AppCompatActivity {
    private ViewPager pager;

    /**
     * Observes the Newspaper singleton: it registers in onCreateView, refreshes on each
     * notification and unregisters in onDestroyView.
     */
    public static class ZeitungFragment extends Fragment implements Observer {
        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static ZeitungFragment newInstance(int sectionNumber) {
            ZeitungFragment fragment = new ZeitungFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The first getInstance call creates the singleton and reads the cached JSON
            // synchronously.
            final Newspaper newspaper = Newspaper.getInstance(container.getContext());
            newspaper.addObserver(this);

            View view = inflater.inflate(R.layout.fragment_zeitung, container, false);

            // set up pdf-on-click
            FloatingActionButton fab = view.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // trigger pdf view
                    if (newspaper.pdfUrl != null) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                        browserIntent.setData(Uri.parse(newspaper.pdfUrl.toString()));
                        // pdfUrl stays null until a load succeeds; the resolveActivity check skips
                        // startActivity when no installed app can handle the URL.
                        if (browserIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                            view.getContext().startActivity(browserIntent);
                        }
                    }
                }
            });

            return view;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // update once; getView() is set only after onCreateView has returned
            update(Newspaper.getInstance(view.getContext()), null);
        }

        @Override
        public void update(Observable observable, Object arg) {
            View contentView = getView();
            // Notifications can arrive before the view exists or after it is destroyed; in that
            // case there is nothing to update.
            if (contentView == null)
                return;
            // The cast holds only because this observer is registered solely on a Newspaper.
            Newspaper newspaper = (Newspaper) observable;

            FloatingActionButton fab = contentView.findViewById(R.id.fab);

            // The image is shown only if a download has produced the file; INVISIBLE hides the PDF
            // button while keeping its layout space.
            if (newspaper.imageFile.exists()) {
                SubsamplingScaleImageView imageView = contentView.findViewById(R.id.img_zeitung);

                imageView.setImage(ImageSource.uri(newspaper.imageFile.toString()));

                fab.setVisibility(View.VISIBLE);
            } else {
                fab.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The newspaper outlives this fragment; onCreateView registers it again.
            Newspaper.getInstance(getContext()).deleteObserver(this);
        }
    }


    public static class NachrichtenFragment extends Fragment {
        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static NachrichtenFragment newInstance(int sectionNumber) {
            NachrichtenFragment fragment = new NachrichtenFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View content = inflater.inflate(R.layout.fragment_nachrichten, container, false);
            final WebView webView = content.findViewById(R.id.webView);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            webView.setWebViewClient(new ContentWebViewClient());
            webView.loadUrl("https://www.student-union.example/Hauptseite");
            // The page starts fully transparent and is faded in by onPageFinished after the CSS
            // has been injected, so the unstyled page is not shown first.
            webView.setAlpha(0);

            // fill in button action
            Button btnRetry = content.findViewById(R.id.btn_retry);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A reload goes through onPageStarted again, which clears the error flag and
                    // brings the progress view back.
                    webView.reload();
                }
            });

            return content;
        }
    }

    /**
     * Tracks one page load at a time: onPageStarted clears hasError, the error callbacks may set
     * it, and onPageFinished then shows either the styled page or the error view.
     */
    public static class ContentWebViewClient extends WebViewClient {
        private boolean hasError = false;

        /**
         * The CSS sits inside a single-quoted JavaScript string, so it is escaped first; loading a
         * javascript: URL runs the script in the current page and appends a style element to its
         * head.
         */
        private String buildStyleScript(String css) {
            return "javascript:var el = document.createElement('style'); el.appendChild(document.createTextNode('"
                + CssStringEscaper.escape(css)
                + "'));  document.head.appendChild(el)";
        }

        private void showProgress(View rootView) {
            View errorView = rootView.findViewById(R.id.error_no_internet);
            // The null checks let these helpers run against a layout that lacks the error or
            // progress view.
            if (errorView != null)
                errorView.setVisibility(View.GONE);

            View progressView = rootView.findViewById(R.id.progressBar);
            if (progressView != null)
                progressView.setVisibility(View.VISIBLE);
        }

        private void showError(View rootView) {
            View errorView = rootView.findViewById(R.id.error_no_internet);
            if (errorView != null)
                errorView.setVisibility(View.VISIBLE);

            View progressView = rootView.findViewById(R.id.progressBar);
            if (progressView != null)
                progressView.setVisibility(View.GONE);
        }

        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);

            // Only when no connection error was seen is the page restyled and faded in; a finished
            // load after such an error shows the error view instead.
            if (!hasError) {
                // add the necessary styler
                webView.loadUrl(buildStyleScript("html,body {background-color:white;} " +
                    "#content > h1, #sidebar, #top-bar, #footer {display:none;} " +
                    "#main { padding-top: 0; margin:0; } " +
                    "main#content { width: auto !important; margin:0; padding: 0 16px; }"));

                // and show with a delay
                webView.animate()
                    .setStartDelay(100)
                    .alpha(1)
                    .start();
                // The progress bar is looked up from the WebView's direct parent, so it must sit
                // in that same container.
                View progressView = ((View) webView.getParent()).findViewById(R.id.progressBar);
                if (progressView != null)
                    progressView.setVisibility(View.GONE);


                Log.d("Aktuelles/WebClient", "finished");
            } else {
                showError((View) webView.getParent());
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);

            // reset things for next status
            webView.animate()
                .setStartDelay(0)
                .alpha(0)
                .start();
            hasError = false;
            // Alpha drops to 0 with no delay, so each new load starts hidden until its own
            // onPageFinished.
            showProgress((View) webView.getParent());
        }

        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);

            // Only connect and host-lookup failures mark the load as failed; any other error code
            // leaves hasError false and the page is shown.
            if (errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                hasError = true;
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest req, WebResourceError rerr) {
            super.onReceivedError(webView, req, rerr);

            int errorCode = rerr.getErrorCode();
            // Only the page itself counts; a failed image or script leaves the page shown.
            if (req.isForMainFrame() && (errorCode == WebViewClient.ERROR_CONNECT
                || errorCode == WebViewClient.ERROR_HOST_LOOKUP)) {
                hasError = true;
            }
        }

        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Redirects return false so the WebView follows them itself; every other navigation is
            // handed to the string variant and opens externally.
            if (!request.isRedirect())
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // start intent to open in browser

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            if (browserIntent.resolveActivity(view.getContext().getPackageManager()) != null) {
                view.getContext().startActivity(browserIntent);
            }
            // True is returned even when no app resolves the intent, so the WebView never
            // navigates away from the loaded page.
            return true;
        }
    }


    /**
     * Inner (non-static) so getPageTitle can call the activity's getString; position 0 is the web
     * tab and position 1 the newspaper tab.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The section number stored in the arguments is position + 1, so the newspaper tab
            // gets 2 and the web tab gets 1.
            if (position == 1)
                return ZeitungFragment.newInstance(position + 1);
            else
                return NachrichtenFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.nachrichten);
                case 1:
                    return "Friedrichs Wilhelm";
            }
            // Unreached while getCount returns 2.
            return null;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aktuelles);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);


        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        pager = findViewById(R.id.container);
        pager.setAdapter(sectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);

        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_aktuelles, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // One intent serves both archive items; only its data URI differs per case.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        switch (id) {

            case R.id.action_zeitschriftenarchiv:
                browserIntent.setData(Uri.parse("https://www.student-union.example/Zeitschriften-Archiv#main"));
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                }
                return true;
            case R.id.action_nachrichtenarchiv:
                browserIntent.setData(Uri.parse("https://www.student-union.example/Nachrichtenarchiv#main"));
                if (browserIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(browserIntent);
                }
                return true;
        }

        // Items not handled above, such as the up button, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A process-wide singleton: only File paths and a DateFormat are kept, not the Context.
     * pdfUrl, thumbUrl and lastChange are public and are read directly by the fragment and the
     * download task.
     */
    public static final class Newspaper extends Observable {
        public URL pdfUrl;
        public URL thumbUrl;
        public Date lastChange;

        private final File jsonFile;
        private final DateFormat dateFormat;
        public final File imageFile;
        private static Newspaper instance;

        private Newspaper(Context c) {
            jsonFile = new File(c.getFilesDir(), "zeitung.json");
            imageFile = new File(c.getCacheDir(), "zeitung.jpeg");
            // A fixed 24-hour pattern with Locale.ROOT, so parsing the last_change value does not
            // depend on the device locale.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            load(false);
        }

        /**
         * Synchronized so concurrent callers, such as the background task and the UI thread,
         * cannot create two instances.
         */
        public static synchronized Newspaper getInstance(Context c) {
            if (instance == null) {
                instance = new Newspaper(c);
            }
            return instance;
        }

        /**
         * Synchronized with getInstance on the same monitor. Both URLs are cleared first, so a
         * failed read leaves them null, while lastChange keeps its previous value. Any failure
         * returns before setChanged, so observers hear only about successful loads. A malformed
         * URL throws MalformedURLException, an IOException, and is logged in the last branch.
         */
        public synchronized void load(boolean notifyObservers) {
            pdfUrl = null;
            thumbUrl = null;

            try {
                String json = IOUtils.readStringByName(new FileInputStream(jsonFile), StandardCharsets.UTF_8.name());

                JSONObject obj = new JSONObject(json);
                pdfUrl = new URL(obj.getString("url"));
                thumbUrl = new URL(obj.getString("thumb"));
                lastChange = dateFormat.parse(obj.getString("last_change"));
            } catch (JSONException ex) {
                Log.e("Zeitung", "Fehlerhaftes JSON: " + ex.toString());
                return;
            } catch (ParseException ex) {
                Log.e("Zeitung", "Fehlerhaftes Datum: " + ex.toString());
                return;
            } catch (IOException ex) {
                Log.w("Zeitung", "Datei nicht gefunden: " + ex.toString());
                return;
            }

            // Observable.notifyObservers does nothing unless the changed flag is set; with
            // notifyObservers false the flag stays set until a later notifying call.
            setChanged();
            if (notifyObservers)
                notifyObservers();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A fresh task each time, because an AsyncTask instance can be executed only once.
        DownloadZeitungTask task = new DownloadZeitungTask();
        task.execute();
    }

    /**
     * The Boolean result is not read by onPostExecute; either way the cached data is reloaded and
     * observers are notified.
     */
    class DownloadZeitungTask extends AsyncTask<Void, Integer, Boolean> {
        private final String zeitungUrl = "https://www.student-union.example/Spezial:AppData/zeitung.json";
        private final File jsonFile;
        private final File jsonTmpFile;
        private final File jpegTmpFile;
        /**
         * Read by the background thread inside the download loop; volatile so a write from another
         * thread becomes visible there.
         */
        private volatile boolean cancelled;

        DownloadZeitungTask() {
            jsonFile = new File(getFilesDir(), "zeitung.json");
            jsonTmpFile = new File(getCacheDir(), "zeitung.json.tmp");
            jpegTmpFile = new File(getCacheDir(), "zeitung.jpeg.tmp");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            cancelled = false;
        }

        /**
         * Downloads into a temporary file and renames it over the target only at the end, so
         * toFile holds either the old or the complete new content. Headers come from the first
         * connection, while the data is read from a fresh stream opened by openStream.
         */
        private void downloadTo(URL downloadTarget, File toTmpFile, File toFile) throws IOException {
            Log.d("DownloadZeitungAsync", "Downloading " + downloadTarget);
            URLConnection connection = downloadTarget.openConnection();

            connection.setUseCaches(true);
            connection.connect();

            // determine the expected size
            int dataLength = connection.getContentLength();
            // getContentLength returns -1 when the length is unknown; if the fallback header is
            // also absent, dataLength stays -1 and no progress is published.
            if (dataLength < 0) {
                // fallback if a server hides the original content-length because it compressed it
                dataLength = connection.getHeaderFieldInt("X-Original-Content-Length", -1);
            }
            Log.d("DownloadZeitungAsync", "Dateigröße: " + dataLength);

            InputStream input = new BufferedInputStream(downloadTarget.openStream());
            OutputStream output = new FileOutputStream(toTmpFile);

            byte data[] = new byte[1024];
            long total = 0;
            int count;

            // report initial progress
            if (dataLength > 0) {
                publishProgress(0);
            }

            while ((count = input.read(data)) != -1) {
                total += count;

                // total is a long so total * 100 cannot overflow; for a 2048-byte body, the first
                // 1024-byte read gives 1024 * 100 / 2048 = 50 percent.
                if (dataLength > 0) {
                    // publishing progress update.
                    publishProgress((int) (total * 100 / dataLength));
                }

                // write to file
                output.write(data, 0, count);

                // Aborting throws and leaves toFile untouched; the exception ends up in
                // doInBackground's catch.
                if (cancelled) {
                    throw new IOException("aborted");
                }
            }

            output.flush();
            output.close();
            input.close();

            // on success rename the file
            if (total > 0) {
                // An empty body (total 0) skips the rename without an error, so the previous
                // toFile stays in place and the caller carries on.
                if (!toTmpFile.renameTo(toFile)) {
                    throw new IOException("rename failed");
                }
            }

            Log.d("DownloadZeitungAsync", "Downloaded " + downloadTarget + " to " + toFile);
        }

        protected Boolean doInBackground(Void... v) {
            try {
                downloadTo(new URL(zeitungUrl), jsonTmpFile, jsonFile);
                Newspaper n = Newspaper.getInstance(AktuellesActivity.this);
                // load(false) keeps observer calls off the background thread; onPostExecute
                // notifies on the main thread. A null thumbUrl means the JSON could not be read or
                // parsed.
                n.load(false);
                // The image is fetched when it is missing or when its modification time in
                // milliseconds is earlier than lastChange.
                if (n.thumbUrl == null)
                    return false;

                // update jpeg if the file does not exist or is older than lastChange
                if (!n.imageFile.exists() || n.imageFile.lastModified() < n.lastChange.getTime())
                    downloadTo(n.thumbUrl, jpegTmpFile, n.imageFile);

                return true;
            } catch (Exception ex) {
                Log.e("DownloadZeitungAsync", "Exception", ex);
                return false;
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            Log.d("DownloadZeitungAsync", Integer.toString(progress[0]) + " %");
        }

        protected void onPostExecute(Boolean result) {
            // stuff was loaded to file, load this into memory
            Newspaper n = Newspaper.getInstance(AktuellesActivity.this);
            // Runs on the main thread, so the ZeitungFragment observers can touch their views; if
            // the reload fails, no notification is sent.
            n.load(true);
        }
    }
}
