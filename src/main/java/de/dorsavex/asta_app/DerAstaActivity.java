/*
 * Shows a fixed text page under a toolbar whose up arrow is enabled. DieAppActivity reuses this
 * setup by calling this onCreate and then replacing the text.
 */
package de.dorsavex.asta_app;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Textseite: was der AStA ist und wo er zu finden ist.
 */
public class DerAstaActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// This must follow setSupportActionBar, which installs the action bar that this call
		// configures.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((TextView) findViewById(R.id.info_text)).setText(R.string.der_asta_text);
	}
}
