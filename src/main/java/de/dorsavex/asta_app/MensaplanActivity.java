package de.dorsavex.asta_app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ThemedSpinnerAdapter;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows the week of one canteen as one tab per day. It observes the shared MensaPlan store and
 * rebuilds the location list and the current day whenever the store notifies.
 */
public class MensaplanActivity extends AppCompatActivity implements Observer {

	/**
	 * Der {@link MensaplanPagerAdapter}, der die Fragmente für die verschiedenen Tage bereitstellt.
	 */
	private MensaplanPagerAdapter pagerAdapter = null;
	/**
	 * Das {@link ViewPager}, das den Inhalt des Mensaplans anzeigt.
	 */
	private ViewPager viewPager = null;
	/**
	 * Spinner, um die Mensa auszuwählen.
	 */
	private Spinner spinner = null;

	/**
	 * Versucht, den aktuellen Mensaplan für den aktuellen Tag anzuzeigen.
	 */
	public void selectCurrentDay()
	{
		// Wir suchen den entsprechenden Tag, und wechseln dann das viewPager
		// entsprechend (wenn es Unterschiede bei der Position gibt). bei einer
		// Uhrzeit abends greifen wir ggf. direkt auf den nächsten Tag.
		Calendar today = Calendar.getInstance();
		// From 20:00 the day's plan is treated as over, so the search starts at tomorrow. This
		// matches the upper bound of isDinnerTime.
		if (today.get(Calendar.HOUR_OF_DAY) >= 20)
		{
			today.add(Calendar.DAY_OF_MONTH, 1);
		}
		// Cut to midnight because indexOfDate compares with equals, so any leftover hours or
		// minutes would never match a day entry.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Date date = today.getTime();
		// Tries the start day and the two after it. Starting on Saturday with no weekend plans,
		// for example, still reaches Monday.
		for (int i = 0; i < 3; i++) {
			int position = pagerAdapter.indexOfDate(date);
			if (position >= 0)
			{
				viewPager.setCurrentItem(position);
				break;
			}
			today.add(Calendar.DATE, 1);
			date = today.getTime();
		}
		// wenn kein passender Tag gefunden wurde, lassen wir die aktuelle Position.
	}

	private void restoreState(Bundle savedInstanceState)
	{
		SharedPreferences preferences = getAppPreferences();
		String mp_name = preferences.getString("mensaplan_standort", (String) spinner.getSelectedItem());

		if (mp_name != null) {
			// The spinner position is taken from store.indexOf, so the spinner must list the names
			// in the same order as getLocationNames.
			int position = store.indexOf(mp_name);
			if (position >= 0) {
				spinner.setSelection(position);
				// The week must be loaded before a day is looked up below, because indexOfDate
				// searches the days loaded here.
				pagerAdapter.setWeek(store.getLocation(mp_name));
			}
		}

		// A fresh start, or a store update (update passes null), jumps to the current day.
		// Recreation returns to the day saved in onSaveInstanceState.
		if(savedInstanceState == null) {
			selectCurrentDay();
		} else {
			Date old_date = (Date) savedInstanceState.getSerializable("datum");
			if (old_date != null) {
				try {
					int position = pagerAdapter.indexOfDate(old_date);
					if (position >= 0)
						viewPager.setCurrentItem(position);
				} catch (IndexOutOfBoundsException e) {
				}
			}
		}
	}


	/**
	 * Gibt ein Datum des Anfangs des heutigen Tages zurück.
	 * @return heute um 0 Uhr
	 */
	private static Date getTodayStart()
	{
		Calendar date = Calendar.getInstance();
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date.getTime();
	}

	/**
	 * Gibt ein Datum des Anfangs des morgigen Tages zurück.
	 * @return morgen um 0 Uhr
	 */
	private static Date getTomorrowStart() {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, 1);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
		return date.getTime();
	}

	/**
	 * Bietet Zugriff auf als Preferences gespeicherte Einstellungen.
	 * @return das {@link SharedPreferences}-Objekt mit den Einstellungen
	 */
	protected SharedPreferences getAppPreferences() {
		// This preferences file name is also written literally in onCreate, MensaplanFragment and
		// MensaplanListAdapter. All of them must change together.
		return getSharedPreferences("de.dorsavex.asta_app_preferences", MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mensaplan);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		final ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(true);

		SharedPreferences prefs = getSharedPreferences("de.dorsavex.asta_app_preferences", MODE_PRIVATE);
		// Only sets a default when the key is absent, so a user's choice is never overwritten.
		if (prefs.getString("mensaplan_filtermode", null) == null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("mensaplan_filtermode", "grey");
			editor.apply();
		}

		store = MensaPlan.getInstance(getApplicationContext());

		spinner = findViewById(R.id.spinner);
		spinner.setAdapter(new LocationSpinnerAdapter(toolbar.getContext(), store));
		// The listener uses pagerAdapter, which is assigned a few lines below. The spinner
		// delivers the first selection after onCreate returns.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String location_name = (String) spinner.getSelectedItem();
				// Switching canteens reloads the pages and remembers the choice for restoreState.
				pagerAdapter.setWeek(store.getLocation(location_name));
				SharedPreferences.Editor editor = getAppPreferences().edit();
				editor.putString("mensaplan_standort", location_name);
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {}
		});

		// Create the adapter that will return a fragment for each section
		pagerAdapter = new MensaplanPagerAdapter(getSupportFragmentManager());

		// Set up the ViewPager with the sections adapter.
		viewPager = findViewById(R.id.container);
		viewPager.setAdapter(pagerAdapter);
		// Keeps up to seven pages on each side of the current one alive, so swiping through a
		// fortnight rarely recreates fragments.
		viewPager.setOffscreenPageLimit(7);

		TabLayout tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager, true);

		// Runs after the spinner, the adapter and the tabs exist, because it touches all three.
		restoreState(savedInstanceState);

		// Registered last, so update cannot run against half-built views.
		store.addObserver(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_mensaplan, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		String key = "anzeigepreis";
		final SharedPreferences preferences = getAppPreferences();
		switch (id)
		{
			case R.id.action_settings:
				Intent intent = new Intent(this, PreferencesActivity.class);
				// These literal keys are the extras Android's PreferenceActivity reads to open one
				// fragment directly, without the header list.
				intent.putExtra(":android:show_fragment",
						PreferencesActivity.MensaplanPreferenceFragment.class.getName());
				intent.putExtra(":android:no_headers", true);
				startActivity(intent);
				break;
			case R.id.action_update:
				new MensaplanDownloadTask().execute();
				break;
			// The stored index 0–2 selects one entry of a dish's prices in getChildView.
			case R.id.action_preis_1:
				// Indexnummer beginnt bei 0
				preferences.edit().putInt(key, 0).apply();
				break;
			case R.id.action_preis_2:
				preferences.edit().putInt(key, 1).apply();
				break;
			case R.id.action_preis_3:
				preferences.edit().putInt(key, 2).apply();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu	menu)	{

		int preis =	getAppPreferences().getInt("anzeigepreis", 0);

		// A stored value outside 0–2 leaves no price item checked.
		switch	(preis)	{
			case	0:
				menu.findItem(R.id.action_preis_1).setChecked(true);
				break;
			case	1:
				menu.findItem(R.id.action_preis_2).setChecked(true);
				break;
			case	2:
				menu.findItem(R.id.action_preis_3).setChecked(true);
				break;
		}
		return	true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		try {
			// With no week loaded, days is empty and getDate throws. The catch then saves no date,
			// and restoreState leaves the position as is.
			Date cur = pagerAdapter.getDate(viewPager.getCurrentItem());
			outState.putSerializable("datum", cur);
		} catch (IndexOutOfBoundsException e) {
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Test, ob Mensaplan für heute oder morgen vorhanden ist. wenn nicht, wird heruntergeladen,
		// bei getakteter Verbindung und vorhandenen Daten erst nach Rückfrage.
		if (!store.hasMeals(getTodayStart()) && !store.hasMeals(getTomorrowStart())) {
			ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// Asks first only when old data exists and the connection is metered. With an empty
			// store it downloads at once.
			boolean wait_for_user = !store.isEmpty() && cm.isActiveNetworkMetered();
			if (wait_for_user)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(store.isEmpty() ?
						                R.string.noch_keine_mensaplaene :
						                R.string.mensaplaene_nicht_aktuell);
				builder.setPositiveButton(R.string.ja_aktualisieren, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						new MensaplanDownloadTask().execute();
					}
				});
				builder.setNegativeButton(R.string.nein, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (store.isEmpty()) {
							// Es gibt keine Mensaplanwochen, wir müssen die Activity
							// schließen.
							finish();
						}
					}
				});
				builder.show();
			} else {
				new MensaplanDownloadTask().execute();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The store outlives this screen, so it must stop notifying it.
		store.deleteObserver(this);
	}

	// +++ CLASSES +++

	private static class LocationSpinnerAdapter extends ArrayAdapter<String> implements ThemedSpinnerAdapter
	{
		/**
		 * Lets the dropdown use the toolbar's theme instead of the activity's.
		 */
		private final ThemedSpinnerAdapter.Helper themeHelper;

		public LocationSpinnerAdapter(Context context, MensaPlan mensaPlan)
		{
			super(context, android.R.layout.simple_list_item_1);
			themeHelper = new ThemedSpinnerAdapter.Helper(context);
			for (String name : mensaPlan.getLocationNames()) {
				add(name);
			}
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent)
		{
			// Inflate the layout if this is the first time
			if (convertView == null) {
				LayoutInflater inflater = themeHelper.getDropDownViewInflater();
				convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			TextView tw = convertView.findViewById(android.R.id.text1);
			tw.setText(getItem(position));

			return convertView;
		}

		@Override
		public Resources.Theme getDropDownViewTheme() {
			return themeHelper.getDropDownViewTheme();
		}

		@Override
		public void setDropDownViewTheme(Resources.Theme theme) {
			themeHelper.setDropDownViewTheme(theme);
		}
	}

	/**
	 * Ein Adapter, der die Fragmente für die einzelnen Tage im {@link ViewPager} bereitstellt.
	 */
	public static class MensaplanPagerAdapter extends FragmentStatePagerAdapter {

		private final int dayCount = 14;
		private List<MensaPlan.DayMenu> days = new ArrayList<>(dayCount);
		private String place = null;
		/** Format für Darstellung der auf Tabs angezeigten Daten. **/
		private DateFormat dateFormat;

		public MensaplanPagerAdapter(FragmentManager fm) {
			super(fm);
			String bestpattern;
			// getBestDateTimePattern needs API 18. Older devices use the fixed pattern as is.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				bestpattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEEE, dd.MM");
			else
				bestpattern =                                                       "EEEE, dd.MM";
			dateFormat = new SimpleDateFormat(bestpattern, Locale.getDefault());
		}

		/**
		 * Ersetzt {@link #days} durch die zur Woche gehörenden Mensaplantage.
		 * @param location Die Mensawoche als MensaLocation
		 */
		private void populateDays(MensaPlan.MensaLocation location)
		{
			days.clear();
			// indexOfDate assumes these days are in ascending date order.
			for (MensaPlan.DayMenu dm : location.values())
			{
				days.add(dm);
			}
			try {
				notifyDataSetChanged();
			} catch (NullPointerException e) {
				Log.e("SectionsPagerAdapter", "NullPointerException beim Aktualisieren der Mensaplan-Liste.", e);
			}
		}

		@Override
		public Fragment getItem(int position) {
			// getItem is called to instantiate the fragment for the given page.
			MensaPlan.DayMenu day = days.get(position);
			return MensaplanFragment.newInstance(place, day.date);
		}

		@Override
		public int getCount() {
			return days.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			MensaPlan.DayMenu day = days.get(position);
			return dateFormat.format(day.date);
		}

		/**
		 * Legt fest, dass alle Fragmente bei Aufrufen von {@link #notifyDataSetChanged()} neu erzeugt werden.
		 */
		@Override
		public int getItemPosition	(Object object){
			return POSITION_NONE;
		}

		public Date getDate(int position)
		{
			return days.get(position).date;
		}

		public int indexOfDate(Date d)
		{
			for (int i = 0; i < days.size(); i++) {
				Date day_date = days.get(i).date;
				// Returns -1 at the first later day instead of scanning on, so this relies on the
				// ascending order. An empty list also gives -1.
				if (d.equals(day_date))
					return i;
				else if (d.before(day_date))
					return -1;
			}
			return -1;
		}

		public void setWeek(MensaPlan.MensaLocation location)
		{
			// place must be set before the pages are rebuilt, because getItem passes it to every new
			// fragment.
			place = location.name;
			populateDays(location);
		}
	}

	/**
	 * Ein {@link Fragment}, das die Mensapläne für einen Tag anzeigt. In {@link #onCreateView} wird
	 * der passende {@link MensaplanListAdapter} erstellt und in der {@link ExpandableListView} eingesetzt.
	 */
	public static class MensaplanFragment extends Fragment implements ExpandableListView.OnChildClickListener {

		private ExpandableListView listView = null;

		/**
		 * Gibt an, ob wir uns in der Zeit befinden, in der normalerweise das Abendangebot
		 * angezeigt wird, also momentan Nachmittag oder Abend sind.
		 * @return true, wenn wir momentan Abendangebotszeit haben
		 */
		private boolean isDinnerTime()
		{
			Calendar today = Calendar.getInstance();
			// True from 15:00 up to, but not including, 20:00. At 20:00 selectCurrentDay already
			// moves on to the next day.
			return ((today.get(Calendar.HOUR_OF_DAY) >= 15) && (today.get(Calendar.HOUR_OF_DAY) < 20));
		}

		/**
		 * Erstellt eine neue Instanz des Fragments
		 * @param place Der Name der Mensa
		 * @param date Das Datum, für welches der Plan angezeigt werden soll
		 * @return Eine Instanz
		 */
		public static MensaplanFragment newInstance(String place, Date date)
		{
			MensaplanFragment fragment = new MensaplanFragment();
			Bundle args = new Bundle();
			args.putString("place", place);
			args.putSerializable("date", date);
			// Place and date travel in the arguments bundle so the fragment can be recreated from
			// them.
			fragment.setArguments(args);
			return fragment;
		}

		private void expandCategory(String category)
		{
			MensaplanListAdapter a = (MensaplanListAdapter) listView.getExpandableListAdapter();
			int group = a.findGroupIndex(category);
			// A category missing from this day is simply not expanded.
			if (group >= 0) listView.expandGroup(group);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			Context context = container.getContext();

			listView = new ExpandableListView(context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				listView.setNestedScrollingEnabled(true);

			Bundle bundle = getArguments();
			Date date = (Date) bundle.getSerializable("date");
			String place = bundle.getString("place");

			/* Wir erzeugen den Adapter, der die Daten für die Liste bereitstellt */
			MensaplanListAdapter a = new MensaplanListAdapter(context, place, date);
			SharedPreferences preferences = context.getSharedPreferences("de.dorsavex.asta_app_preferences", Context.MODE_PRIVATE);
			// Changing an exclusion or the price choice then redraws this list.
			preferences.registerOnSharedPreferenceChangeListener(a);
			listView.setAdapter(a);
			// Wenn nicht heute, dann zeige allgemeine Gerichte, abends dann Abendangebot
			if ((date == null || date.equals(getTodayStart())) && isDinnerTime())
				expandCategory("abend");
			else
				expandCategory("artikel");
			listView.setOnChildClickListener(this);

			return listView;
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
		{
			MensaplanListAdapter a = (MensaplanListAdapter)parent.getExpandableListAdapter();
			MensaPlan.Dish dish = (MensaPlan.Dish) a.getChild(groupPosition, childPosition);
			Intent intent = new Intent(getActivity(), MensaDetailActivity.class);
			intent.putExtra("produktid", dish.id);
			intent.putExtra("produktdata", dish);
			startActivity(intent);
			return true;
		}
	}

	/**
	 * Adapter für {@link ExpandableListView} mit den Gerichten eines Tages.
	 */
	public static class MensaplanListAdapter extends BaseExpandableListAdapter implements SharedPreferences.OnSharedPreferenceChangeListener
	{
		private LayoutInflater inflater;
		private MensaPlan.DayMenu	day	= null;
		private SharedPreferences preferences;

		public MensaplanListAdapter(Context context, String location, Date date)
		{
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			MensaPlan store = MensaPlan.getInstance(context.getApplicationContext());
			this.day = store.getMenu(location, date);
			preferences = context.getSharedPreferences("de.dorsavex.asta_app_preferences", Context.MODE_PRIVATE);
		}

		private boolean isExcluded(MensaPlan.Dish dish)
		{
			// Any label or ingredient with its preference set excludes the dish. The label
			// "vegan", for example, is looked up as "mensaplan_excl_vegan".
			for (String label : dish.labels) {
				if (preferences.getBoolean("mensaplan_excl_" + label, false))
					return true;
			}
			for (String ingredient : dish.ingredients) {
				if (preferences.getBoolean("mensaplan_excl_" + ingredient, false))
					return true;
			}
			return false;
		}

		/**
		 * Findet die Gruppenidentifikationsnummer für einen bestimmten Kategorienamen.
		 * @param name Der Kategoriename
		 * @return Die Gruppenidentifikationsnummer. Wenn die Kategorie nicht vorhanden ist, wird -1 zurückgegeben.
		 */
		public int findGroupIndex(String name) {
			for (int i = 0; i < day.size(); i++) {
				if (day.get(i).name.equals(name))
					return i;
			}
			return -1;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return day.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Implementation nach getCombinedChildId()
			return (groupPosition << 16) + childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			// A recycled view is reused only if it is a dish row. Anything else is inflated fresh.
			if (convertView == null || convertView.getId() != R.id.fragment_mensaplan) {
				// View des Gerichts
				convertView = inflater.inflate(R.layout.fragment_mensaplan, parent, false);
			}
			MensaPlan.Dish dish = day.get(groupPosition).get(childPosition);

			(convertView.findViewById(R.id.fragment_mensaplan)).setAlpha(isExcluded(dish) ? 0.4f : 1.0f);
			Log.i("MP", dish.text +": "+ isExcluded(dish));

			TextView pk = convertView.findViewById(R.id.mensaplan_pk);
			if (dish.key != null) {
				pk.setVisibility(View.VISIBLE);
				pk.setText(dish.key);
			} else {
				pk.setVisibility(View.GONE);
			}

			TextView text = convertView.findViewById(R.id.mensaplan_text);
			text.setText(dish.text == null ? "" : dish.text);

			TextView preisextra = convertView.findViewById(R.id.mensaplan_preisextra);
			if (dish.extra != null) {
				preisextra.setVisibility(View.VISIBLE);
				preisextra.setText(dish.extra);
			} else {
				preisextra.setVisibility(View.GONE);
			}

			TextView preis = convertView.findViewById(R.id.mensaplan_preis);
			int priceIndex = preferences.getInt("anzeigepreis", 0);
			// With exactly three prices only the chosen one is shown, for example index 1 shows
			// the second. Any other count shows all prices, one per line.
			preis.setText(dish.prices.length == 3 ? dish.prices[priceIndex] : TextUtils.join("\n", dish.prices));
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return day.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return day.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			return day.size();
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			if (convertView == null || convertView.getId() != R.id.fragment_mensaplan_group) {
				convertView = inflater.inflate(R.layout.fragment_mensaplan_group, parent, false);
			}
			// Hole Kategoriename
			TextView headline = convertView.findViewById(R.id.group_name);

			MensaPlan.MealCategory category = day.get(groupPosition);
			if (category != null) {
				// Known category keys get translated headings. Unknown names are shown as they
				// come, and a missing category shows "<???>".
				switch (category.name) {
					case "artikel":
						headline.setText(R.string.artikel);
						break;
					case "beilage":
						headline.setText(R.string.beilage);
						break;
					case "abend":
						headline.setText(R.string.abend);
						break;
					case "vegan":
						headline.setText(R.string.vegan);
						break;
					case "buffets":
						headline.setText(R.string.buffets);
						break;
					case "dessert":
						headline.setText(R.string.dessert);
						break;
					default:
						headline.setText(category.name);
						break;
				}
			} else {
				headline.setText("<???>");
			}
			return convertView;
		}

		@Override
		public	boolean	hasStableIds() {
			// Ids are plain positions, so they are not stable across data changes.
			return false;
		}

		@Override
		public	boolean	isChildSelectable(int	groupPosition,	int	childPosition) {
			// Ein einzelner Eintrag einer Kategorie ist nur antippbar,
			// wenn er Preise hat.
			boolean	selectable	=	true;
			ArrayList<MensaPlan.Dish> catcheck = day.get(groupPosition);
			if (catcheck.size() <=	1) {
				selectable	=	catcheck.get(childPosition).prices.length > 0;
			}
			return	selectable;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
			// Invalidating rebuilds every row, so excluded rows and prices are drawn again.
			notifyDataSetInvalidated();
		}
	}


	class MensaplanDownloadTask extends AsyncTask<Void, Integer, Boolean> implements DialogInterface.OnCancelListener {

		private final String url = "https://mensa-backend.example/app-backend/mensaplan/";
		private final ProgressDialog progressDialog = new ProgressDialog(MensaplanActivity.this);
		/**
		 * The download goes to a cache file first and only replaces this file by renaming after it
		 * completes. A failed or cancelled download leaves the previous plan in place.
		 */
		private final File targetFile = new File(getFilesDir(),"mensaplan.json");
		private final File tempFile = new File(getCacheDir(), "mensaplan.json.tmp");

		/**
		 * Set on the UI thread by onCancel and read in the background loop, so it is volatile.
		 */
		private volatile boolean cancelled;

		@Override
		protected void	onPreExecute() {
			super.onPreExecute();
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgressNumberFormat(null);
			progressDialog.setOnCancelListener(this);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.setMax(100);
			progressDialog.setMessage("Mensaplan wird aktualisiert…");
			progressDialog.show();
			cancelled = false;
		}

		public void cancelDownload() {
			Log.d("DownloadMensaplanAsync", "Download abgebrochen");
			cancelled = true;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean result;
			try {
				URL u = new URL(url);
				URLConnection con  = u.openConnection();
				con.setUseCaches(true);
				con.connect();
				int length = con.getContentLength();
				// Falls back to a custom header when the server sends no Content-Length. Without
				// any size the download stops, because the percentage needs one.
				if (length < 0) {
					length = con.getHeaderFieldInt("X-Original-Content-Length", -1);
				}
				Log.d("DownloadMensaplanAsync", "Dateigröße: " + length);
				if (length < 0)
					return false;

				InputStream in = new BufferedInputStream(u.openStream());
				OutputStream out = new FileOutputStream(tempFile);
				byte[] buffer = new byte[1024];
				long current = 0;
				int count;
				// The first progress value of 0 switches the dialog from indeterminate to a
				// percentage bar.
				publishProgress(0);
				while ((count = in.read(buffer)) != -1) {
					current += count;
					// For example, 51,200 of 102,400 bytes gives 50. The multiplication is done on
					// the long, so it does not overflow int.
					int p = (int)(100 * current / length);
					publishProgress(p);
					out.write(buffer, 0, count);
					// Checked after each chunk, so cancelling takes effect within one 1024-byte
					// read.
					if (cancelled) return false;
				}
				out.flush();
				out.close();
				in.close();
				// If the rename fails the result is false and the old file stays.
				result = tempFile.renameTo(targetFile);
			} catch (Exception e) {
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// After a rotation the task outlives its activity, whose windows are gone then.
			if (!isDestroyed()) progressDialog.dismiss();
			if (success) {
				// Hier wird die neu heruntergeladene Datei geladen.
				MensaPlan.getInstance(MensaplanActivity.this).load();
			} else {
				// A user's cancel is silent. Any other failure offers a retry.
				if (cancelled) {
					if (store.isEmpty()) {
						// Wir schließen die Activity, weil es keine Daten gibt, die zum Nutzen der Activity notwendig wären.
						MensaplanActivity.this.finish();
					}
					// Die Activity bleibt offen, der Benutzer sieht die alten Daten.
				} else {
					// Es ist ein Fehler aufgetreten, den melden wir dem Benutzer.
					AlertDialog.Builder filedownloadfehler = new AlertDialog.Builder(MensaplanActivity.this);
					filedownloadfehler.setMessage("Der Download ist fehlgeschlagen.\n\nBesteht vielleicht keine Internetverbindung?");
					filedownloadfehler.setPositiveButton("Erneut versuchen", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new MensaplanDownloadTask().execute();
						}
					});
					filedownloadfehler.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (store.isEmpty()) {
								// Ohne Daten ist die Activity nicht nutzbar.
								MensaplanActivity.this.finish();
							}
						}
					});
					if (!isDestroyed()) filedownloadfehler.show();
				}
			}
			cancelled	=	false;
		}
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			int progress = values[0];
			Log.d("DownloadMensaplanAsync", Integer.toString(progress) + " %");
			if (progress==0) {
				progressDialog.setIndeterminate(false);
			}
			progressDialog.setProgress(progress);
		}
		@Override
		public void	onCancel(DialogInterface dialog)
		{
			cancelDownload();
		}
	}

	private MensaPlan store;

	@Override
	public void update(Observable o, Object arg)
	{
		// Rebuilt because the store may now hold other location names. restoreState(null) then
		// reselects the saved location and the current day.
		spinner.setAdapter(new LocationSpinnerAdapter(findViewById(R.id.toolbar).getContext(), store));
		restoreState(null);
	}
}
