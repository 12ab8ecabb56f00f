package app.campus;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import app.io.IOUtils;

import de.dorsavex.asta_app.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Building {
    /**
     * Filled once from the raw resource and shared afterwards. A JSON error keeps the buildings
     * parsed before it.
     */
    private static Vector<Building> buildings;

    public String id;
    public String name;
    public String address;
    public String info;

    /**
     * URL zu einer Website, welche Informationen zum Gebäude enthält
     */
    public Uri website;

    public List<Floor> floors;

    // Ort des Bildausschnitts und Größe des Bildes selbst dienen zur Transformation von
    // GPS-Koordinaten auf Pixel auf dem Bild
    public Rect imageSize;
    private Matrix transform;

    public Location location;

    private Building(JSONObject jsonObject) throws JSONException {
        super();

        id = jsonObject.getString("id");
        name = jsonObject.getString("name");
        address = jsonObject.getString("address");
        info = jsonObject.getString("info");
        website = Uri.parse(jsonObject.getString("url"));

        // The building holds floor numbers only. Floor builds the display labels.
        JSONArray floorNos = jsonObject.getJSONArray("floors");
        floors = new Vector<>(floorNos.length());
        for (int i = 0; i < floorNos.length(); i++) {
            floors.add(new Floor(floorNos.getInt(i)));
        }

        JSONArray imgSize = jsonObject.getJSONArray("imageSize");
        JSONArray topLeftObj = jsonObject.getJSONArray("topLeft");
        JSONArray topRightObj = jsonObject.getJSONArray("topRight");
        JSONArray bottomRightObj = jsonObject.getJSONArray("bottomRight");

        // The image bounds run from (0, 0) to (width, height) in pixels.
        imageSize = new Rect(0, 0, imgSize.getInt(0), imgSize.getInt(1));

        // Transformationsmatrix setzen
        float topLeftLat = (float) topLeftObj.getDouble(0);
        float topLeftLon = (float) topLeftObj.getDouble(1);
        float topRightLat = (float) topRightObj.getDouble(0);
        float topRightLon = (float) topRightObj.getDouble(1);
        float bottomRightLat = (float) bottomRightObj.getDouble(0);
        float bottomRightLon = (float) bottomRightObj.getDouble(1);

        transform = new Matrix();
        // An affine map from three corners given as (lat, lon) to image pixels: top-left to (0,
        // 0), top-right to (width, 0), bottom-right to (width, height). The fourth corner follows
        // from the other three.
        transform.setPolyToPoly(
                new float[]{
                        topLeftLat, topLeftLon,
                        topRightLat, topRightLon,
                        bottomRightLat, bottomRightLon},
                0,
                new float[]{
                        0, 0,
                        imgSize.getInt(0), 0,
                        imgSize.getInt(0), imgSize.getInt(1)},
                0,
                3);

        // Ort
        // (links oben + rechts unten) / 2
        location = new Location("storage");
        // The centre is the midpoint of the top-left and bottom-right corners.
        location.setLatitude((topLeftLat + bottomRightLat) / 2);
        location.setLongitude((topLeftLon + bottomRightLon) / 2);

        // The accuracy is half the diagonal, so the circle reaches the corners.
        location.setAccuracy(distanceMeters(topLeftLat, topLeftLon, bottomRightLat, bottomRightLon) / 2);
    }

    /**
     * <p>Liest eine Liste der vorhandenen Gebäude aus der gespeicherten Datei aus.</p>
     *
     * @param ctx Der lokale Application Context
     * @return Die Liste von Gebäuden, welche in der JSON-Datei angegeben sind
     * @throws IOException Fehler beim Auslesen der JSON-Datei im Archiv
     */
    public static List<Building> getAll(Context ctx) throws IOException {
        if (buildings == null) {
            buildings = new Vector<>();

            InputStream buildingData = ctx.getResources().openRawResource(R.raw.gebaeude);
            String jsonStr = IOUtils.readStringByName(buildingData, "UTF-8");
            try {
                JSONArray bldJSON = new JSONArray(jsonStr);

                buildings.ensureCapacity(bldJSON.length());

                for (int i = 0; i < bldJSON.length(); i++) {
                    JSONObject jsonObject = bldJSON.getJSONObject(i);
                    buildings.add(new Building(jsonObject));
                }
            } catch (JSONException e) {
                Log.e("Gebäude", "Invalid JSON: " + e.toString());
            }
        }

        return buildings;
    }

    /**
     * Sucht ein Gebäude anhand seines internen Namens.
     *
     * @param id  Interner Name aus der JSON-Datei
     * @param ctx Der lokale Application Context
     * @return Das Gebäude oder <code>null</code>, falls es dieses Gebäude laut JSON-Datei gar
     * nicht gibt.
     * @throws IOException Fehler beim Auslesen der JSON-Datei im Archiv
     */
    public static Building findById(String id, Context ctx) throws IOException {
        List<Building> buildingList = getAll(ctx);
        for (Building building : buildingList) {
            if (building.id.equals(id))
                return building;
        }

        return null;
    }

    /**
     * Haversine distance with a radius of 6378.137 km. Example: a latitude difference of 0.001
     * degrees gives about 111 m.
     */
    private float distanceMeters(double lat1d, double lon1d, double lat2d, double lon2d) {
        double earthRadius = 6378.137; //radius in km

        // abs has no effect on the result, since the sines are squared.
        double dLat = Math.abs(lat2d - lat1d) * Math.PI / 180;
        double dLon = Math.abs(lon2d - lon1d) * Math.PI / 180;

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(lat1d * Math.PI / 180) * Math.cos(lat2d * Math.PI / 180) *
                        Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 2;
        return (float) (c * earthRadius * 1000); // meters
    }

    /**
     * Rechnet einen GPS-Ort auf ein Pixel im Foto des Gebäudes um.
     *
     * @param loc GPS-Ortsangabe des gesuchten Punkts
     * @return X-Y-Koordinaten im Gebäudefoto. Diese können außerhalb des Gebäudes liegen, je nach
     *         Nähe.
     */
    public PointF toImagePoint(Location loc) {
        float[] coord = new float[2];
        // Latitude is the x input and longitude the y input, matching the order of the source
        // points in the matrix.
        coord[0] = (float) loc.getLatitude();
        coord[1] = (float) loc.getLongitude();

        transform.mapPoints(coord);

        // The point can lie outside imageSize, including negative values.
        return new PointF(coord[0], coord[1]);
    }

    @Override
    public String toString() {
        return "<Building " + id + ">";
    }

    public static class Floor {
        public final int number;

        /**
         * <p>Anzeigename für das Interface</p>
         * <p><em>"2. Obergeschoss" ...</em></p>
         */
        public final String label;

        public Floor(int number) {
            super();
            this.number = number;

            // Examples: 0 gives Erdgeschoss, -1 gives "1. Untergeschoss", 2 gives "2.
            // Obergeschoss".
            if (number == 0)
                label = "Erdgeschoss";
            else if (number < 0)
                label = Integer.toString(-number) + ". Untergeschoss";
            else
                label = Integer.toString(number) + ". Obergeschoss";
        }
    }
}
