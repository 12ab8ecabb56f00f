/*
 * Shows a web page inside a WebView with the site's own chrome hidden, and opens a separate form
 * activity from a floating button. PageWebViewClient fades the view out when a page starts and
 * records connection errors. When loading finishes, it injects a stylesheet and fades the view in,
 * or shows an error panel instead. Link taps are passed to other apps rather than loaded in place.
 * After the form activity is opened, the page reloads once when this activity resumes.
 */
package de.dorsavex.asta_app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.util.CssStringEscaper;

public class SprachtandemActivity extends AppCompatActivity {

    private final String pageUrl = "https://www.student-union.example/Sprachtandem";
    private WebView webView;
    private FloatingActionButton fab;
    /**
     * Set by the button click and cleared in onPostResume, so only a return from the form triggers
     * a reload.
     */
    private boolean reloadOnResume = false;

    public class PageWebViewClient extends WebViewClient {

        /**
         * Reset in onPageStarted, set by either onReceivedError, and read in onPageFinished to
         * choose between styling and the error panel.
         */
        private boolean hasError;

        /**
         * The escaped CSS is placed inside a single-quoted JavaScript string literal and appended
         * to the document head as a style element.
         */
        private String buildStyleScript(String stylesheet){
            String escapedStyles = CssStringEscaper.escape(stylesheet);
            return  "javascript:var el = document.createElement('style'); " +
                    "el.appendChild(document.createTextNode('" + escapedStyles + "'));  " +
                    "document.head.appendChild(el)";
        }
        /**
         * Each view is looked up in the WebView's parent and skipped if that parent lacks it.
         */
        private void showLoading(View parent)
        {
            View e = parent.findViewById(R.id.error_no_internet);
            if (e != null) { e.setVisibility(View.GONE); }
            e = parent.findViewById(R.id.progressBar);
            if (e != null) { e.setVisibility(View.VISIBLE); }
        }
        private void showError(View parent)
        {
            View e = parent.findViewById(R.id.error_no_internet);
            if (e != null) { e.setVisibility(View.VISIBLE); }
            e = parent.findViewById(R.id.progressBar);
            if (e != null) { e.setVisibility(View.GONE); }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!hasError) {
                String css = "html,body {" +
                                    "background-color:white;" +
                                    "} " +
                             "h1, #sidebar, #top-bar, #footer, #mw-content-text > p:first-child > a, p > a:first-child:last-child {" +
                                    "display:none;" +
                                    "} " +
                             "#main { padding-top: 0; margin:0; } main#content { width: auto !important; margin:0; padding: 0 16px; }";
                // Works only because JavaScript is enabled in onCreate.
                view.loadUrl(buildStyleScript(css));
                // Fades in after 100 ms, which leaves the injected style time to apply before the
                // page shows.
                view.animate().setStartDelay(100).alpha(1f).start();
                View progress = ((View) view.getParent()).findViewById(R.id.progressBar);
                if (progress != null) { progress.setVisibility(View.GONE); }
            } else {
                showError((View)view.getParent());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Hides the page while it loads, so the unstyled site never shows.
            view.animate().setStartDelay(0).alpha(0f).start();
            hasError = false;
            showLoading((View)view.getParent());
        }

        /*** Error handling ***/

        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // This callback has no request object, so every host-lookup or connect error it
            // reports marks the page as failed.
            super.onReceivedError(view, errorCode, description, failingUrl);
            if(errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_CONNECT) {
                hasError = true;
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            int code = error.getErrorCode();
            // Only the page itself counts; a failed image or script leaves the page shown.
            if(request.isForMainFrame() && (code == WebViewClient.ERROR_HOST_LOOKUP || code == WebViewClient.ERROR_CONNECT)) {
                hasError = true;
            }
        }


        /*** Intent URLs **/

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Redirects load in the WebView; any other navigation goes through the string
            // overload.
            if(!request.isRedirect()) {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
            return false; //Do not override; let Webview load redirects normally
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each link tap becomes an ACTION_VIEW intent, started only when some app can handle
            // it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
            // Always true, so the WebView never follows a link itself, even when no app handled
            // the intent.
            return true;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Steps back through the WebView's history before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sprachtandem);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SprachtandemFormularActivity.class);
                reloadOnResume = true;
                startActivity(intent);
            }
        });

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageWebViewClient());
        webView.loadUrl(pageUrl);
        // Starts invisible; onPageFinished fades it in only after a successful load.
        webView.setAlpha(0);

        Button btnRetry = findViewById(R.id.btn_retry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloading runs onPageStarted again, which clears hasError and hides the error
                // panel.
                webView.reload();
            }
        });
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Cleared right after reloading so later resumes, such as after rotation or the screen
        // turning off, do not reload again.
        if (reloadOnResume) {
            webView.reload();
            reloadOnResume = false;
        }
    }
}
