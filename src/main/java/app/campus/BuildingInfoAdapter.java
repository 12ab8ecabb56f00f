/*
 * Feeds a ListView with one info row followed by one row per floor of a Building, using a separate
 * layout and view type for each kind. The constructor reads the current location from the
 * LocationChecker and then registers as its observer. Each update stores the new location and
 * calls notifyDataSetChanged, so the list rebinds its visible rows. getView then repositions the
 * marker on every floor plan through building.toImagePoint. The plan images come from assets, and
 * each plan view's tag remembers which asset the recycled view already shows.
 */
package app.campus;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;

import de.dorsavex.asta_app.LocationChecker;
import de.dorsavex.asta_app.LocationImageView;
import de.dorsavex.asta_app.R;

import java.util.Observable;
import java.util.Observer;

/**
 * Liste für den Raumplan eines Gebäudes: Zeile 0 zeigt Adresse und Infos, jede weitere Zeile ein
 * Stockwerk mit seinem Plan. Als Observer des {@link LocationChecker} markiert sie den aktuellen
 * Standort auf den Plänen.
 */
public class BuildingInfoAdapter extends BaseAdapter implements Observer {
    /**
     * View type ids returned by getItemViewType. They must stay within 0 to getViewTypeCount() -
     * 1, so adding a third type also means raising getViewTypeCount.
     */
    private static final int TYPE_INFO = 0;
    private static final int TYPE_FLOOR = 1;

    private final LayoutInflater inflater;
    private final Building building;
    /**
     * Last known location, or null when there is none. getView reads it for every floor row, and
     * update replaces it.
     */
    private Location location;

    /**
     * The context must be the activity, so the map and web buttons of row 0 reach its onMapClick
     * and onWebClick handlers.
     */
    public BuildingInfoAdapter(Context context, Building building, LocationChecker locationChecker) {
        inflater = LayoutInflater.from(context);
        this.building = building;
        // Reading the current value before registering lets rows drawn before the first update
        // already show a marker.
        location = locationChecker.getLocation();
        locationChecker.addObserver(this);
    }

    /**
     * Die Pläne liegen in den Assets unter raumplaene/{Gebäude-ID}_{Stockwerk}.png, z.B.
     * raumplaene/hauptgebaeude_-1.png. Ihre Größe in Pixeln ist {@link Building#imageSize}.
     */
    private static String planAsset(Building building, Building.Floor floor) {
        return "raumplaene/" + building.id + "_" + floor.number + ".png";
    }

    @Override
    public int getCount() {
        // One more than the floor count, for the info row; a building without floors still yields
        // a single row.
        return building.floors.size() + 1;
    }

    /**
     * Row 0 is the building itself, row n the floor at index n - 1.
     */
    @Override
    public Object getItem(int position) {
        if (position == 0)
            return building;
        return building.floors.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays stable only while the floor list is unchanged.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_INFO : TYPE_FLOOR;
    }

    @Override
    public void update(Observable observable, Object data) {
        // null means no location: the marker is removed.
        location = (Location) data;
        // Visible rows are rebound; the tag check in getView keeps this from reloading their
        // plans.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Because the view types differ, a recycled view passed in here always comes from the info
        // layout, which the findViewById calls below rely on.
        if (position == 0) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.raumplan_info, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.raumplan_address)).setText(building.address);
            ((TextView) convertView.findViewById(R.id.raumplan_info)).setText(building.info);
            return convertView;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.raumplan_stockwerk, parent, false);
        }
        // Same index shift as getItem: row 1 shows floors.get(0).
        Building.Floor floor = building.floors.get(position - 1);
        ((TextView) convertView.findViewById(R.id.raumplan_floor_label)).setText(floor.label);

        LocationImageView planView = convertView.findViewById(R.id.raumplan_floor_plan);
        // Rows are recycled and rebound on every location update. The plan is loaded again only
        // when the row shows another floor, so zoom and position stay while the marker moves.
        String asset = planAsset(building, floor);
        // A freshly inflated view has a null tag, so its first bind always loads the plan.
        if (!asset.equals(planView.getTag())) {
            planView.setTag(asset);
            // With tiling disabled, the plan is decoded as one image rather than in tiles.
            planView.setImage(ImageSource.asset(asset).tilingDisabled());
        }
        // Null clears the marker; otherwise the location is mapped to a pixel point on the plan.
        planView.setPointF(location != null ? building.toImagePoint(location) : null);

        return convertView;
    }
}
