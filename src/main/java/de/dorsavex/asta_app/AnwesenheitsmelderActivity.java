/*
 * Builds the screen where a student reports an attendance requirement, and sends the report to a
 * web endpoint. onCreate binds the form views and restores the study path, name, email and
 * copy-to-me switch from the activity's private preferences, and onStop saves those same four
 * values again. The send click first checks the five required text fields, then hands every field,
 * as strings, to SendReportTask. The task hashes the report text, builds a Hashcash stamp from
 * that checksum, posts a URL-encoded form, and maps the HTTP status or its own error code to a
 * toast.
 */
package de.dorsavex.asta_app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AnwesenheitsmelderActivity extends AppCompatActivity {
	private EditText studiengangEdit;
	private EditText dozentNameEdit;
	private EditText modultitelEdit;
	private Spinner veranstaltungsartSpinner;
	private Spinner pflichtartSpinner;
	private EditText nameEdit;
	private EditText emailEdit;
	private EditText kommentarEdit;
	private SwitchCompat ccMailSwitch;
	
	public void onAnwesenheitsmelder_SendClick(View view) {
		List<String> emptyFields = new ArrayList<>(8);
		if(studiengangEdit.getText().length() == 0)
			emptyFields.add(getString(R.string.studiengang));
		if(dozentNameEdit.getText().length() == 0)
			emptyFields.add(getString(R.string.namedozentin));
		if(modultitelEdit.getText().length() == 0)
			emptyFields.add(getString(R.string.veranstaltungstitel));
		if(nameEdit.getText().length() == 0)
			emptyFields.add(getString(R.string.deinname));
		if(emailEdit.getText().length() == 0)
			emptyFields.add(getString(R.string.deineemail));
		// At least one required field is empty, so no request is sent. The last empty label is
		// passed apart from the comma-joined rest, and the count selects the plural form. Example:
		// with study path and email empty, last is the email label and others is the study-path
		// label. With a single empty field, others is an empty string.
		if(emptyFields.size() > 0) {
			String last = emptyFields.get(emptyFields.size() - 1);
			String others = TextUtils.join(", ", emptyFields.subList(0, emptyFields.size() - 1));
			Toast.makeText(this, getResources().getQuantityString(R.plurals.bitteausfuellen, emptyFields.size(), last, others), Toast.LENGTH_LONG).show();
			return;
		}

		SendReportTask sendReportTask = new SendReportTask();
		// The argument order is a contract with doInBackground, which reads the values by index 0
		// to 8. The switch state is passed as "1" or "0" because every task parameter is a String.
		sendReportTask.execute(studiengangEdit.getText().toString(),
				dozentNameEdit.getText().toString(),
				modultitelEdit.getText().toString(),
				veranstaltungsartSpinner.getSelectedItem().toString(),
				pflichtartSpinner.getSelectedItem().toString(),
				nameEdit.getText().toString(),
				emailEdit.getText().toString(),
				kommentarEdit.getText().toString(),
				ccMailSwitch.isChecked() ? "1" : "0");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anwesenheitsmelder);
		
		studiengangEdit = findViewById(R.id.edit_studiengang);
		dozentNameEdit = findViewById(R.id.edit_name_dozent);
		modultitelEdit = findViewById(R.id.edit_modultitel);
		veranstaltungsartSpinner = findViewById(R.id.spin_veranstaltungsart);
		pflichtartSpinner = findViewById(R.id.spin_pflichtart);
		nameEdit = findViewById(R.id.edit_name);
		emailEdit = findViewById(R.id.edit_email);
		kommentarEdit = findViewById(R.id.edit_kommentar);
		ccMailSwitch = findViewById(R.id.switch_ccmail);
		
		// Restore view states
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		// First launch falls back to empty text and a switched-on copy option.
		studiengangEdit.setText(preferences.getString("studiengang", ""));
		nameEdit.setText(preferences.getString("name", ""));
		emailEdit.setText(preferences.getString("email", ""));
		ccMailSwitch.setChecked(preferences.getBoolean("ccMail", true));
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Remember view states
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		// Only these four values persist; lecturer, module title, spinners and comment start blank
		// on each launch. apply() writes asynchronously, so onStop is not blocked.
		editor.putString("studiengang", studiengangEdit.getText().toString());
		editor.putString("name", nameEdit.getText().toString());
		editor.putString("email", emailEdit.getText().toString());
		editor.putBoolean("ccMail", ccMailSwitch.isChecked());
		editor.apply();
	}
	
	/**
	 * Runs the submission off the UI thread. The Integer result is either the HTTP status, 0 for a
	 * user abort, -2 for a connection failure or -1 for any other exception. The task is also the
	 * progress dialog's cancel listener.
	 */
	class SendReportTask extends AsyncTask<String, Integer, Integer>
	                             implements DialogInterface.OnCancelListener {
		/**
		 * Written by abort() on the UI thread and read in doInBackground on the worker thread,
		 * hence volatile.
		 */
		private volatile boolean cancelled;
		private final String endpointUrl = "https://www.studierendenvertretung.example/Spezial:Anwesenheitsmelder?action=submit";
		
		private final ProgressDialog progressDialog;
		private String studyPath;
		private String lecturer;
		private String event;
		private String eventKind;
		private String violation;
		private String sender;
		private String senderMail;
		private String comment;
		private boolean ccMe;

		/**
		 * The dialog is bound to the outer activity here and is first shown in onPreExecute.
		 */
		SendReportTask() {
			this.progressDialog = new ProgressDialog(AnwesenheitsmelderActivity.this);
		}

		/**
		 * @return SHA-256-Prüfsumme der Meldungsfelder als Hexadezimal-String
		 */
		private String computeChecksum() {
			// Feeds the eight text fields to SHA-256, in the order they are posted and separated
			// by ';' bytes, with the copy flag excluded. getBytes() uses the platform default
			// charset. The 32-byte digest becomes 64 upper-case hex characters. When SHA-256 is
			// unavailable, the method returns null.
			MessageDigest sha256;
			try {
				sha256 = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e){
				Log.e("HashcashAsync", "SHA-256 nicht vorhanden!?");
				return null;
			}
			
			sha256.update(studyPath.getBytes());
			sha256.update((byte) ';');
			sha256.update(lecturer.getBytes());
			sha256.update((byte) ';');
			sha256.update(event.getBytes());
			sha256.update((byte) ';');
			sha256.update(eventKind.getBytes());
			sha256.update((byte) ';');
			sha256.update(violation.getBytes());
			sha256.update((byte) ';');
			sha256.update(sender.getBytes());
			sha256.update((byte) ';');
			sha256.update(senderMail.getBytes());
			sha256.update((byte) ';');
			sha256.update(comment.getBytes());
			
			byte[] hash = sha256.digest();
			StringBuilder hashStr = new StringBuilder(hash.length * 2);
			for(byte b : hash) {
				// The mask is applied before the shift, so negative bytes stay in 0 to 15.
				// Example: byte 0xA7 widens to int 0xFFFFFFA7; masking with 0xF0 gives 0xA0, and
				// shifting by 4 gives 10, so 'A'. The low nibble 7 then gives '7'.
				hashStr.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
				hashStr.append("0123456789ABCDEF".charAt((b & 0x0F)));
			}
			return hashStr.toString();
		}

		/**
		 * Only raises the flag. doInBackground checks it at two points before writing the body, so
		 * a cancel after that point still lets the request finish.
		 */
		public void abort() {
			Log.d("SendAnwesenheitsbericht", "Abbruch");
			cancelled = true;
		}

		@Override
		protected Integer doInBackground(String... parameters) {
			// Kept in fields so computeChecksum can read them; the indices mirror the execute()
			// call in the click handler.
			studyPath = parameters[0];
			lecturer = parameters[1];
			event = parameters[2];
			eventKind = parameters[3];
			violation = parameters[4];
			sender = parameters[5];
			senderMail = parameters[6];
			comment = parameters[7];
			ccMe = parameters[8].equals("1");

			try {
				URL url = new URL(endpointUrl);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setUseCaches(false);
				urlConnection.setDoOutput(true);
				urlConnection.setDoInput(true);
				urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
				
				urlConnection.connect();
				
				// A 0 result makes onPostExecute show the aborted message.
				if(cancelled)
					return 0;

				// The stamp is derived from the checksum of exactly the values written below, so
				// it is tied to this report's content.
				Hashcash hashcash = Hashcash.generate(computeChecksum(), 15);

				if(cancelled)
					return 0;

				// Every value is percent-encoded as UTF-8 before writing, so the body is plain
				// ASCII whatever charset the writer uses.
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
				outputStreamWriter.write("wpEditToken=%2B%5C");
				outputStreamWriter.write("&wpStudyPath=" + URLEncoder.encode(studyPath, "UTF-8"));
				outputStreamWriter.write("&wpLecturer=" + URLEncoder.encode(lecturer, "UTF-8"));
				outputStreamWriter.write("&wpEvent=" + URLEncoder.encode(event, "UTF-8"));
				outputStreamWriter.write("&wpEventKind=" + URLEncoder.encode(eventKind, "UTF-8"));
				outputStreamWriter.write("&wpViolation=" + URLEncoder.encode(violation, "UTF-8"));
				outputStreamWriter.write("&wpSender=" + URLEncoder.encode(sender, "UTF-8"));
				outputStreamWriter.write("&wpSenderMail=" + URLEncoder.encode(senderMail, "UTF-8"));
				outputStreamWriter.write("&wpComment=" + URLEncoder.encode(comment, "UTF-8"));
				// The copy flag is sent only when set; an unchecked switch omits the parameter
				// entirely.
				if(ccMe)
					outputStreamWriter.write("&wpCCMe=1");
				outputStreamWriter.write("&wpSCheckE=");
				outputStreamWriter.write("&wpSCheck=hashcash");
				outputStreamWriter.write("&wpHashcash=" + URLEncoder.encode(hashcash.toString(), "UTF-8"));

				outputStreamWriter.flush();
				outputStreamWriter.close();

				// Blocks until the server answers. Any status, including non-2xx ones, is returned
				// unchanged for onPostExecute to classify.
				int code = urlConnection.getResponseCode();
				Log.d("SendAnwesenheitsbericht", "Code: " + code);
				return code;
			} catch(ConnectException e) {
				Log.d("SendAnwesenheitsbericht", "Verbindungsfehler", e);
				return -2;
			} catch(Exception e) {
				Log.d("SendAnwesenheitsbericht", "Exception", e);
				return -1;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// After a rotation the task outlives its activity, whose windows are gone then.
			if (!isDestroyed()) progressDialog.dismiss();
			
			// Any 2xx result is silent. Other codes pick a message, and unlisted ones such as 404
			// fall through to the unknown-error text.
			if(result < 200 || result >= 300) {
				int messageId;
				switch(result) {
					case 403: // Zugriff verweigert
						messageId = R.string.error_berechtigung;
						break;
					case 422: // Nicht verarbeitbarer Inhalt
						messageId = R.string.error_check_email;
						break;
					case 500:
						messageId = R.string.error_serverfehler;
						break;
					case 0: // Abgebrochen
						messageId = R.string.error_abgebrochen;
						break;
					case -2: // Connection Refused, unresolved address, …
						messageId = R.string.error_keine_verbindung_senden;
						break;
					case -1: // Diverser Fehler / Exception
					default:
						messageId = R.string.error_unbekannter_fehler;
				}
				// Uses the application context, because the activity may already be destroyed when
				// the task ends.
				Toast.makeText(getApplicationContext(), getString(messageId), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			abort();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setProgressNumberFormat(null);
			progressDialog.setOnCancelListener(this);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.setMessage("Anwesenheitspflicht wird gemeldet\u2026");
			progressDialog.show();
			cancelled = false;
		}
	}
}
