/*
 * Hub screen whose click handlers each start another in-app activity or open a fixed web page in
 * an external viewer.
 */
package de.dorsavex.asta_app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Enthält Kacheln zum Aufrufen bestimmter Activities.
 */
public class AstaDiensteActivity extends AppCompatActivity {
	public void onAnwesenheitsmelderClick(View view) {
		startActivity(new Intent(this, AnwesenheitsmelderActivity.class));
	}
	
	public void onBeratungenClick(View view) {
		startActivity(new Intent(this, BeratungenActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asta_dienste);
	}
	
	public void onDiensteClick(View view) {
		// The resolveActivity check avoids a crash when no app can show the page; the click then
		// does nothing.
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse("https://www.studierendenvertretung.example/Leistungen#main"));
		if(webIntent.resolveActivity(getPackageManager()) != null)
			startActivity(webIntent);
	}
	
	public void onReferateClick(View view) {
		startActivity(new Intent(this, ReferateActivity.class));
	}
	
	public void onSofafreiClick(View view) {
		startActivity(new Intent(this, SofafreiActivity.class));
	}
	
	public void onSprachtandemClick(View view) {
		startActivity(new Intent(this, SprachtandemActivity.class));
	}
	
	public void onStudibusClick(View view) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse("https://studibus.de/city/bonn"));
		if(webIntent.resolveActivity(getPackageManager()) != null)
			startActivity(webIntent);
	}
}
