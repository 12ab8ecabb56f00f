package de.dorsavex.asta_app;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Dekorator für einen {@link android.widget.ListAdapter}, der an Position 0 einen nicht
 * anklickbaren Header einfügt. Muss vor {@link android.widget.AbsListView#setAdapter} angebracht
 * werden.
 */
public class HeaderListAdapter implements ListAdapter {
	public HeaderListAdapter(HeaderViewProvider header, ListAdapter adaptee) {
		this.header = header;
		this.delegate = adaptee;
	}

	@Override public boolean areAllItemsEnabled() {
		return false; // Der Header an Index 0 ist immer nonclickable
	}

	@Override public int getCount() {
		// Everything after the header is shifted by one: list position 3 is item 2 of the wrapped
		// adapter.
		return 1 + delegate.getCount(); // Header + Items
	}

	@Override public Object getItem(int position) {
		if (position == 0)
			return null;
		return delegate.getItem(position - 1);
	}

	@Override public long getItemId(int position) {
		if (position == 0) return 0;
		return delegate.getItemId(position - 1);
	}

	@Override public int getItemViewType(int position) {
		if (position == 0) return 0;
		// Wrapped view types are shifted by one, so type 0 belongs only to the header.
		// getViewTypeCount must keep the same offset.
		return 1 + delegate.getItemViewType(position - 1);
	}

	@Override public View getView(int position, View convertView, ViewGroup parent) {
		// The convertView comes from type 0 and is therefore always a recycled header view.
		if (position == 0)
			return header.getHeaderView(convertView, parent);
		return delegate.getView(position - 1, convertView, parent);
	}

	@Override public int getViewTypeCount() {
		// Header hat Typ 0, die Typen des Adaptees sind um 1 verschoben
		return 1 + delegate.getViewTypeCount();
	}

	@Override public boolean hasStableIds() {
		return delegate.hasStableIds();
	}

	/**
	 * Because of this, the list's empty view is never shown.
	 */
	@Override public boolean isEmpty() {
		return false; // Der Header ist immer da
	}

	@Override public boolean isEnabled(int position) {
		if (position == 0) // Header ist nicht anklickbar
			return false;
		return delegate.isEnabled(position - 1);
	}

	/**
	 * Observers are registered on the wrapped adapter, so its changes refresh the list.
	 */
	@Override public void registerDataSetObserver(DataSetObserver observer) {
		delegate.registerDataSetObserver(observer);
	}

	@Override public void unregisterDataSetObserver(DataSetObserver observer) {
		delegate.unregisterDataSetObserver(observer);
	}

	/** Liefert den Header-View */
	private HeaderViewProvider header;

	/** Der dekorierte Adapter */
	private ListAdapter delegate;

	public interface HeaderViewProvider {
		View getHeaderView(View convertView, ViewGroup parent);
	}
}
