/*
 * Collects a language-tandem entry from six text fields, requires five of them (phone is
 * optional), and posts all six as a URL-encoded form together with a value from Hashcash.generate
 * seeded with a SHA-256 hash of the same fields. onCreate restores name, age, e-mail and phone
 * from this activity's private preferences, and onStop writes them back under the same keys; the
 * two language fields are not restored. onSendClick validates on the UI thread and hands plain
 * strings to SendTask. SendTask shows a cancelable progress dialog, does the network work in the
 * background, and maps the resulting code either to closing the screen or to a toast.
 */
package de.dorsavex.asta_app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SprachtandemFormularActivity extends AppCompatActivity {

    private EditText searchLanguageInput;
    private EditText motherTongueInput;
    private EditText nameInput;
    private EditText ageInput;
    private EditText emailInput;
    private EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sprachtandem_formular);

        this.searchLanguageInput = this.findViewById(R.id.edit_gesucht);
        this.motherTongueInput = this.findViewById(R.id.edit_mutterspache);
        this.nameInput = this.findViewById(R.id.edit_name);
        this.ageInput = this.findViewById(R.id.edit_alter);
        this.emailInput = this.findViewById(R.id.edit_email);
        this.phoneInput = this.findViewById(R.id.edit_telefon);

        // Keys here must match those written in onStop; a key that was never written restores an
        // empty string.
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        this.nameInput.setText(preferences.getString("name_oeff", ""));
        this.ageInput.setText(preferences.getString("alter", ""));
        this.emailInput.setText(preferences.getString("email_oeff", ""));
        this.phoneInput.setText(preferences.getString("telefon_oeff", ""));
    }

    public void onSendClick(View view) {
        // Gathers the labels of the empty required fields in a fixed order; the phone field is
        // never checked.
        List<String> fehler = new ArrayList<>(6);
        if (this.ageInput.getText().length() == 0)
            fehler.add(getString(R.string.deinalter));
        if (this.searchLanguageInput.getText().length() == 0)
            fehler.add(getString(R.string.gesuchtesprachen));
        if (this.motherTongueInput.getText().length() == 0)
            fehler.add(getString(R.string.deinemuttersprachen));
        if (this.nameInput.getText().length() == 0)
            fehler.add(getString(R.string.deinname));
        if (this.emailInput.getText().length() == 0)
            fehler.add(getString(R.string.deineemail));
        // The plural string receives the count, the last label and the remaining labels joined by
        // commas. For example, empty age and name give quantity 2, last = name label and rest =
        // age label; with one empty field, rest is the join of an empty list.
        if (fehler.size() > 0) {
            String last = fehler.get(fehler.size() - 1);
            String rest = TextUtils.join(", ", fehler.subList(0, fehler.size() - 1));
            Toast.makeText(
                    this,
                    getResources().getQuantityString(R.plurals.bitteausfuellen,
                            fehler.size(), last, rest),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The arguments are passed in this exact order, which doInBackground unpacks by index 0 to
        // 5.
        new SendTask().execute(searchLanguageInput.getText().toString(),
                motherTongueInput.getText().toString(),
                nameInput.getText().toString(),
                ageInput.getText().toString(),
                emailInput.getText().toString(),
                phoneInput.getText().toString());
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Runs on every stop, including after a successful send, so the personal fields carry over
        // between visits; apply writes asynchronously.
        SharedPreferences.Editor editor = this.getPreferences(MODE_PRIVATE).edit();
        editor.putString("alter", this.ageInput.getText().toString());
        editor.putString("name_oeff", this.nameInput.getText().toString());
        editor.putString("email_oeff", this.emailInput.getText().toString());
        editor.putString("telefon_oeff", this.phoneInput.getText().toString());
        editor.apply();
    }

    /**
     * Posts the form once per instance; an AsyncTask instance can only be executed once, so each
     * click creates a new task.
     */
    class SendTask extends AsyncTask<String, Integer, Integer>
            implements DialogInterface.OnCancelListener {
        private final String url = "https://www.campus-app.example/Sprachtandem/Eintrag";
        private final ProgressDialog progressDialog;
        /**
         * Written on the UI thread through the dialog's cancel listener and read on the background
         * thread, hence volatile.
         */
        private volatile boolean cancelled;

        SendTask() {
            progressDialog = new ProgressDialog(SprachtandemFormularActivity.this);
        }

        /**
         * Copies of the form values, assigned at the start of doInBackground; computeHash reads
         * them, so it may only run after that assignment.
         */
        private String ageInput;
        private String searchLanguageInput;
        private String motherTongueInput;
        private String nameInput;
        private String emailInput;
        private String phoneInput;

        /**
         * Errechnet den SHA-256-Hash der Formularfelder als Hex-String.
         */
        private String computeHash() {
            // Feeds the fields in form order with ';' between them, so moving text from one field
            // into the next changes the hash; getBytes uses the platform default charset. Returns
            // null if SHA-256 is unavailable, and that null is then passed on to
            // Hashcash.generate.
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                Log.e("HashcashAsync", "SHA-256 nicht vorhanden!?");
                return null;
            }

            digest.update(this.searchLanguageInput.getBytes()); digest.update((byte) ';');
            digest.update(this.motherTongueInput.getBytes()); digest.update((byte) ';');
            digest.update(this.nameInput.getBytes()); digest.update((byte) ';');
            digest.update(this.ageInput.getBytes()); digest.update((byte) ';');
            digest.update(this.emailInput.getBytes()); digest.update((byte) ';');
            digest.update(this.phoneInput.getBytes());

            byte[] hash = digest.digest();
            StringBuilder hashStr = new StringBuilder(hash.length * 2);
            String hex = "0123456789ABCDEF";
            // Each byte becomes two uppercase hex digits, high nibble first: 0xA7 gives (0xA0 >>
            // 4) = 10 → 'A' and 7 → '7'. Masking also drops the sign extension of negative bytes,
            // and the 32 digest bytes yield 64 characters.
            for (byte b : hash) {
                hashStr.append(hex.charAt((b & 0xF0) >> 4)).append(hex.charAt((b & 0xF)));
            }
            return hashStr.toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // An indeterminate spinner with no numbers, since this task never publishes progress.
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setOnCancelListener(this);
            // A back press or a tap outside cancels the dialog, which calls onCancel and only
            // raises the flag.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);

            progressDialog.setMessage("Eintrag wird erstellt…");
            progressDialog.show();
            this.cancelled = false;
        }

        /**
         * Does not call AsyncTask.cancel, so the background thread keeps running and a cancelled
         * send still reaches onPostExecute, with code 0.
         */
        public void cancel() {
            Log.d("SendSprachtandem", "Abbruch");
            this.cancelled = true;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancel();
        }

        @Override
        protected Integer doInBackground(String... params) {
            this.searchLanguageInput = params[0];
            this.motherTongueInput = params[1];
            this.nameInput = params[2];
            this.ageInput = params[3];
            this.emailInput = params[4];
            this.phoneInput = params[5];

            int responseCode;
            try {
                URL url = new URL(this.url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    // Headers must be set before connect. With doOutput set, the getOutputStream
                    // call below turns the request into a POST.
                    urlConnection.setRequestProperty("content-type",
                            "application/x-www-form-urlencoded; charset=utf-8");

                    urlConnection.connect();

                    // Cancellation is checked only here and after the hash value is built; once
                    // writing starts, the request runs on and its status is returned.
                    if (cancelled) return 0;

                    Hashcash hashcash = Hashcash.generate(this.computeHash(), 15);

                    if (cancelled) return 0;

                    // Each value goes through URLEncoder with UTF-8, matching the charset in the
                    // content-type header; the writer's default charset therefore only ever sees
                    // ASCII output.
                    OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                    out.write("wpEditToken=%2B%5C");
                    out.write("&suchesprache=" + URLEncoder.encode(this.searchLanguageInput, "UTF-8"));
                    out.write("&muttersprache=" + URLEncoder.encode(this.motherTongueInput, "UTF-8"));
                    out.write("&name=" + URLEncoder.encode(this.nameInput, "UTF-8"));
                    out.write("&alter=" + URLEncoder.encode(this.ageInput, "UTF-8"));
                    out.write("&email=" + URLEncoder.encode(this.emailInput, "UTF-8"));
                    out.write("&telefon=" + URLEncoder.encode(this.phoneInput, "UTF-8"));
                    out.write("&hashcash=" + URLEncoder.encode(hashcash.toString(), "UTF-8"));

                    out.flush();
                    out.close();

                    // getResponseCode sends the request if needed and returns the status, such as
                    // 422 or 500, without throwing for error statuses.
                    responseCode = urlConnection.getResponseCode();
                    Log.d("SendSprachtandem", "Code: " + responseCode);
                } catch (ConnectException e) {
                    Log.d("SendSprachtandem", "Verbindungsfehler", e);
                    responseCode = -2;
                }
            } catch (Exception e) {
                Log.d("SendSprachtandem", "Exception", e);
                responseCode = -1;
            }
            return responseCode;
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Integer code) {
            // After a rotation the task outlives its activity, whose windows are gone then.
            if (!isDestroyed()) progressDialog.dismiss();
            // Any 2xx status, for example 201, closes the form.
            if (code >= 200 && code < 300) {
                SprachtandemFormularActivity.this.finish();
            } else {
                String error;
                // -1 and every status not listed here fall through to the unknown-error text.
                switch (code) {
                    case -2:
                        error = getString(R.string.error_keine_verbindung_senden);
                        break;
                    case 422:
                        error = getString(R.string.error_check_email);
                        break;
                    case 403:
                        error = getString(R.string.error_berechtigung);
                        break;
                    case 500:
                        error = getString(R.string.error_serverfehler);
                        break;
                    case 0:
                        error = getString(R.string.error_abgebrochen);
                        break;
                    default:
                        error = getString(R.string.error_unbekannter_fehler);
                }
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
            }
        }
    }
}
