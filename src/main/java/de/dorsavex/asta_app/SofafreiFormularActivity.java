/*
 * Shows a form for offering a sleeping place, checks it and posts it to a web endpoint. onCreate
 * binds the views and refills the contact fields that onStop saved in the activity's private
 * preferences, and onStart keeps asking the user to accept a notice until they do. onSendClick
 * validates the required fields and the consent switch, then hands all values as strings to a new
 * SubmitTask. The task posts them as a form on a background thread and reports a failure status as
 * a toast.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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

public class SofafreiFormularActivity extends AppCompatActivity {

    /**
     * Bound once in onCreate; onSendClick reads all of them, onStop and onCreate use the six
     * contact fields.
     */
    private EditText streetField, zipField, cityField, districtField, availableFromField, availableToField, seatsField;
    private EditText nameField, email, phone;
    private EditText publicName, publicEmail, publicPhone;
    private CheckBox hostFemaleCheck, hostMaleCheck, guestFemaleCheck, guestMaleCheck, roomCheck;
    private Spinner sleepSpinner;
    private EditText commentField;
    private Switch consentSwitch;


    /**
     * Each send builds a new SubmitTask, because an AsyncTask can be executed only once. The
     * result is the HTTP status code, 0 for a cancel, -2 for a connection failure and -1 for any
     * other exception.
     */
    class SubmitTask extends AsyncTask<String, Integer, Integer> implements DialogInterface.OnCancelListener {
        private final String url = "https://www.student-union.example/Spezial:Sofafrei-Eintrag?action=submit";
        /**
         * Built in the constructor, which runs on the UI thread from onSendClick, so the dialog
         * belongs to this activity.
         */
        private final ProgressDialog progress;
        /**
         * Written on the UI thread by onCancel and read on the worker thread in doInBackground,
         * hence volatile.
         */
        private volatile boolean cancelled;

        /**
         * Filled at the start of doInBackground; computeChecksum reads street and the three
         * private values from here.
         */
        private String street, zip, city, district, availableFrom, availableUntil;
        private String hostFemale, hostMale, guestFemale, guestMale, ownRoom, accommodation, seats;
        private String privateName, privateEmail, privatePhone;
        private String publicNameValue, publicEmailValue, publicPhoneValue;
        private String description;


        SubmitTask()
        {
            progress = new ProgressDialog(SofafreiFormularActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A null format hides the count text, which an indeterminate dialog has no use for.
            progress.setProgressNumberFormat(null);
            // Dismissing the dialog with back runs onCancel, which calls abort.
            progress.setOnCancelListener(this);
            progress.setCancelable(true);
            progress.setIndeterminate(true);
            progress.setMessage("Eintrag wird erstellt…");
            progress.show();
            // Cleared here so a cancel from earlier setup steps cannot leak into this run.
            cancelled = false;
        }

        @Override
        protected Integer doInBackground(String... args) {
            // The index order must match the argument order of the execute call in onSendClick;
            // all 20 entries, 0 to 19, are read.
            street = args[0];
            zip = args[1];
            city = args[2];
            district = args[3];
            availableFrom = args[4];
            availableUntil = args[5];

            // Each flag is either a letter or the empty string; only emptiness is tested when the
            // body is written.
            hostFemale = args[6];
            hostMale = args[7];
            guestFemale = args[8];
            guestMale = args[9];
            ownRoom = args[10];
            accommodation = args[11];
            seats = args[12];

            privateName = args[13];
            privateEmail = args[14];
            privatePhone = args[15];
            publicNameValue = args[16];
            publicEmailValue = args[17];
            publicPhoneValue = args[18];

            description = args[19];


            try {
                URL websiteUrl = new URL(url);
                HttpURLConnection con = (HttpURLConnection) websiteUrl.openConnection();
                con.setUseCaches(false);
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
                con.connect();

                // First cancel check, after connecting; returning 0 shows the aborted message in
                // onPostExecute.
                if (cancelled) { return 0; }

                // The token input is derived from the street and private contact data, so it is
                // tied to these submitted values. computeChecksum reads the fields assigned above
                // and must run after them.
                Hashcash hc = Hashcash.generate(computeChecksum(), 15);

                // Last cancel check; once the body is being written, a cancel no longer stops the
                // send.
                if (cancelled) { return 0; }

                OutputStreamWriter out = new OutputStreamWriter(con.getOutputStream());
                out.write("wpEditToken=%2B%5C");
                // Every user value goes through URLEncoder with UTF-8 so an ampersand or equals
                // sign inside text cannot split a field; for example "A & B" is sent as "A+%26+B".
                out.write("&adresse="+URLEncoder.encode(street, "UTF-8"));
                out.write("&postleitzahl="+URLEncoder.encode(zip, "UTF-8"));
                out.write("&stadt="+URLEncoder.encode(city, "UTF-8"));
                out.write("&stadtteil="+URLEncoder.encode(district, "UTF-8"));
                out.write("&von="+URLEncoder.encode(availableFrom, "UTF-8"));
                out.write("&bis="+URLEncoder.encode(availableUntil, "UTF-8"));

                // An empty flag leaves the parameter out. If both boxes are checked, the same
                // array key is sent twice, once with w and once with m.
                if (hostFemale.length() > 0) { out.write("&vorhandene_geschlechter[]=w"); }
                if (hostMale.length() > 0) { out.write("&vorhandene_geschlechter[]=m"); }
                if (guestFemale.length() > 0) { out.write("&erlaubte_geschlechter[]=w"); }
                if (guestMale.length() > 0) { out.write("&erlaubte_geschlechter[]=m"); }
                if (ownRoom.length() > 0) { out.write("&eigenes_zimmer=1"); }

                out.write("&unterbringungsart="+URLEncoder.encode(accommodation, "UTF-8"));
                out.write("&anzahl="+URLEncoder.encode(seats, "UTF-8"));
                out.write("&name_privat="+URLEncoder.encode(privateName, "UTF-8"));
                out.write("&email_privat="+URLEncoder.encode(privateEmail, "UTF-8"));
                out.write("&telefon_privat="+URLEncoder.encode(privatePhone, "UTF-8"));
                out.write("&name="+URLEncoder.encode(publicNameValue, "UTF-8"));
                out.write("&email="+URLEncoder.encode(publicEmailValue, "UTF-8"));
                out.write("&telefon="+URLEncoder.encode(publicPhoneValue, "UTF-8"));
                out.write("&beschreibung="+URLEncoder.encode(description, "UTF-8"));
                // Sent as 1 unconditionally, because onSendClick starts the task only when the
                // consent switch is on.
                out.write("&accept="+ 1);
                out.write("&hashcash="+URLEncoder.encode(hc.toString(), "UTF-8"));
                out.write("&antispam=hashcash");
                out.flush();
                out.close();
                // Blocks until the server answers; the code becomes the task result handed to
                // onPostExecute.
                int code = con.getResponseCode();
                Log.d("SendSprachtandem", "Code: "+code);
                return code;
            } catch (ConnectException e) {
                Log.d("SendSprachtandem", "Verbindungsfehler", e);
                return -2;
            } catch (Exception e) {
                Log.d("SendSprachtandem", "Exception", e);
                return -1;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            // After a rotation the task outlives its activity, whose windows are gone then.
            if (!isDestroyed()) progress.dismiss();
            // Any 2xx status is success and shows nothing; for example, 201 skips the toast.
            if (result < 200 || result >= 300) {
                String msg;
                switch (result) {
                    // default shares the -1 branch, so an unlisted status such as 404 shows the
                    // unknown-error message.
                    default:
                    case -1:
                        msg = getString(R.string.error_unbekannter_fehler);
                        break;
                    case 0:
                        msg = getString(R.string.error_abgebrochen);
                        break;
                    case -2:
                        msg = getString(R.string.error_keine_verbindung_senden);
                        break;
                    case 403:
                        msg = getString(R.string.error_berechtigung);
                        break;
                    case 422:
                        msg = getString(R.string.error_check_email);
                        break;
                    case 500:
                        msg = getString(R.string.error_serverfehler);
                        break;
                }
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Hashes street, private name, private email and private phone with SHA-256 and returns
         * the digest as 64 uppercase hex characters. Returns null when SHA-256 is not available.
         * getBytes uses the platform default charset.
         */
        private String computeChecksum() {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                Log.e("HashcashAsync", "SHA-256 nicht vorhanden!?");
                return null;
            }
            digest.update(street.getBytes());
            // The separator keeps the field boundaries in the hash, so street "ab" with name "c"
            // hashes differently from street "a" with name "bc".
            digest.update((byte)';');
            digest.update(privateName.getBytes());
            digest.update((byte)';');
            digest.update(privateEmail.getBytes());
            digest.update((byte)';');
            digest.update(privatePhone.getBytes());
            byte[] hash = digest.digest();
            final String HEXES = "0123456789ABCDEF";
            final StringBuilder hex = new StringBuilder(2 * hash.length);
            for (final byte b : hash) {
                // The high nibble goes first, then the low one. The masks keep the sign of the
                // promoted byte out, so byte -1 (0xFF) gives 15 and 15, which is "FF".
                hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
            }
            return hex.toString();
        }

        /**
         * Only raises the flag; the open connection is left alone, and doInBackground reacts at
         * its next check.
         */
        public void abort()
        {
            Log.d("SendSprachtandem", "Abbruch");
            cancelled = true;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            abort();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sofafrei_formular);

        /** Eintrag **/

        streetField = findViewById(R.id.edit_strasse);
        zipField = findViewById(R.id.edit_plz);
        cityField = findViewById(R.id.edit_stadt);
        districtField = findViewById(R.id.edit_stadtteil);
        availableFromField = findViewById(R.id.edit_verfugbarab);
        availableToField = findViewById(R.id.edit_verfugbarbis);
        seatsField = findViewById(R.id.edit_platz);

        /** Persönlich **/

        nameField = findViewById(R.id.edit_name);
        email = findViewById(R.id.edit_email);
        phone = findViewById(R.id.edit_phonenum);

        publicName = findViewById(R.id.edit_nameoffen);
        publicEmail = findViewById(R.id.edit_emailoffen);
        publicPhone = findViewById(R.id.edit_telnumoffen);

        /** Gast **/

        hostFemaleCheck = findViewById(R.id.cb_gastgeber_w);
        hostMaleCheck = findViewById(R.id.cb_gastgeber_m);
        guestFemaleCheck = findViewById(R.id.cb_gaeste_w);
        guestMaleCheck = findViewById(R.id.cb_gaeste_m);
        roomCheck = findViewById(R.id.cb_zimmer);
        commentField = findViewById(R.id.edit_kommentar);

        /** Unterbringung **/
        sleepSpinner = findViewById(R.id.spinner_schlafplatz);


        /** Check **/
        consentSwitch = findViewById(R.id.switch_check);


        // This restores the contact fields that onStop saved.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        // On the first run no keys exist yet, so every field gets the empty-string default.
        nameField.setText(pref.getString("name", ""));
        email.setText(pref.getString("email", ""));
        phone.setText(pref.getString("telefon", ""));
        publicName.setText(pref.getString("name_oeff", ""));
        publicEmail.setText(pref.getString("email_oeff", ""));
        publicPhone.setText(pref.getString("telefon_oeff", ""));
    }

    /**
     * Sends nothing when a required field is empty or consent is off; each problem is reported by
     * toast and the method returns early.
     */
    public void onSendClick(View v) {
        List<String> missingFields = new ArrayList<>(6);
        // Nine fields are required; district, the to-date, both phone numbers and the comment may
        // stay empty.
        if (streetField.getText().length() == 0) { missingFields.add(getString(R.string.strasse)); }
        if (zipField.getText().length() == 0) { missingFields.add(getString(R.string.plz)); }
        if (cityField.getText().length() == 0) { missingFields.add(getString(R.string.stadt)); }
        if (availableFromField.getText().length() == 0) { missingFields.add(getString(R.string.verfuegbarab)); }
        if (seatsField.getText().length() == 0) { missingFields.add(getString(R.string.anzahl_der_plaetze)); }
        if (nameField.getText().length() == 0) { missingFields.add(getString(R.string.name)); }
        if (email.getText().length() == 0) { missingFields.add(getString(R.string.email_adresse)); }
        if (publicName.getText().length() == 0) { missingFields.add(getString(R.string.name_offentlich)); }
        if (publicEmail.getText().length() == 0) { missingFields.add(getString(R.string.email_offentlich)); }


        // The last missing name is passed apart from the rest for the plural string. With street
        // and city missing, last is the city label, rest is the street label, and the quantity is
        // 2.
        if (missingFields.size() > 0)
        {
            String last = missingFields.get(missingFields.size()-1);
            String rest = TextUtils.join(", ", missingFields.subList(0,missingFields.size()-1));
            String str = getResources().getQuantityString(R.plurals.bitteausfuellen, missingFields.size(), last, rest);
            Toast.makeText(SofafreiFormularActivity.this, str, Toast.LENGTH_LONG).show();
            return;
        }
        // Checked only after every required field is filled, so the consent hint never hides the
        // missing-fields message.
        if (!consentSwitch.isChecked())
        {
            Toast.makeText(SofafreiFormularActivity.this, R.string.zustimmen_veroeffentlichung, Toast.LENGTH_LONG).show();
            return;
        }
        // Twenty strings in the exact order that doInBackground reads by index; adding or moving
        // one means changing both places.
        new SubmitTask().execute(streetField.getText().toString(),
                                 zipField.getText().toString(),
                                 cityField.getText().toString(),
                                 districtField.getText().toString(),
                                 availableFromField.getText().toString(),
                                 availableToField.getText().toString(),
                                 hostFemaleCheck.isChecked() ? "w" : "",
                                 hostMaleCheck.isChecked() ? "m" : "",
                                 guestFemaleCheck.isChecked() ? "w" : "",
                                 guestMaleCheck.isChecked() ? "m" : "",
                                 roomCheck.isChecked() ? "1": "",
                                 sleepSpinner.getSelectedItem().toString(),
                                 seatsField.getText().toString(),
                                 nameField.getText().toString(),
                                 email.getText().toString(),
                                 phone.getText().toString(),
                                 publicName.getText().toString(),
                                 publicEmail.getText().toString(),
                                 publicPhone.getText().toString(),
                                 commentField.getText().toString());
    }


    /**
     * Shows the notice on every start until the user accepts it once; accepting stores a flag, and
     * cancelling closes the form.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final SharedPreferences pref = getPreferences(MODE_PRIVATE);
        boolean akzeptiert = pref.getBoolean("sofafrei_akzeptiert", false);
        if (!akzeptiert) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(R.string.sofafrei_was_beachten);
            dlg.setMessage(R.string.sofafrei_eintrag_info);
            dlg.setPositiveButton(R.string.ja_verstehe, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // apply writes asynchronously; the flag is already in memory for the next
                    // onStart.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("sofafrei_akzeptiert", true);
                    editor.apply();
                }
            });
            dlg.setNegativeButton(R.string.abbrechen, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closes the form, so the form cannot be used without accepting the notice.
                    finish();
                }
            });
            // Not cancelable, so back or a tap outside cannot dismiss the notice without a choice.
            dlg.setCancelable(false);
            dlg.create().show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the six contact fields on every stop under the keys that onCreate reads, so
        // renaming a key here loses the stored values.
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putString("name", nameField.getText().toString());
        editor.putString("email", email.getText().toString());
        editor.putString("telefon", phone.getText().toString());
        editor.putString("name_oeff", publicName.getText().toString());
        editor.putString("email_oeff", publicEmail.getText().toString());
        editor.putString("telefon_oeff", publicPhone.getText().toString());
        editor.apply();
    }
}
