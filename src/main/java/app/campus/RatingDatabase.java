/*
 * Keeps one local rating and comment per dish id in an SQLite table and returns them. getInstance
 * creates a single helper per process from the application context. saveRating inserts a row and
 * falls back to updating the existing row when the dish id is already stored. getRating reads that
 * row back as a pair. The table is created on first open at schema version 1.
 */
package app.campus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Pair;

/**
 * Speichert Bewertungen für Gerichte lokal
 */
public class RatingDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper, created and read only inside the synchronized getInstance.
     */
    private static RatingDatabase instance;

    private RatingDatabase(Context context) {
        super(context, "MensaBewertungen.db", null, 1);
    }

    public static synchronized RatingDatabase getInstance(Context ctx) {
        if (instance == null) {
            // Holds the application context, so the long-lived singleton does not keep an activity
            // alive.
            instance = new RatingDatabase(ctx.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return null, falls im lokalen Speicher nichts gefunden wurde
     */
    public Pair<Integer, String> getRating(int dishId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;

        try {
            // produkt_id is the primary key, so at most one row can match and only the first is
            // read.
            cursor = db.rawQuery("SELECT * FROM bewertungen WHERE produkt_id = ?", new String[]{Integer.toString(dishId)});
            if (cursor.moveToFirst()) {
                int rating = cursor.getInt(cursor.getColumnIndex("bewertung"));
                String comment = cursor.getString(cursor.getColumnIndex("kommentar"));

                return new Pair<>(rating, comment);
            } else
                return null;
        } finally {
            // Runs on both return paths, so the cursor is closed whether or not a row was found.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public void saveRating(int dishId, int rating, String comment) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("produkt_id", dishId);
        contentValues.put("bewertung", rating);
        contentValues.put("kommentar", comment);

        // The row is inserted first. A repeated dish id violates the primary key and raises
        // SQLiteConstraintException, and the row is then updated. The transaction is committed
        // only if the insert succeeded or the update changed exactly one row; otherwise
        // endTransaction rolls it back. Example: saving dish 42 twice means the second insert
        // conflicts, the update changes 1 row, and the change is committed.
        db.beginTransaction();
        try {
            try {
                db.insertOrThrow("bewertungen", null, contentValues);
                db.setTransactionSuccessful();
            } catch (SQLiteConstraintException e) {
                int numRowsAffected = db.update("bewertungen", contentValues, "produkt_id = ?", new String[]{Integer.toString(dishId)});
                if (numRowsAffected == 1) {
                    db.setTransactionSuccessful();
                }
            }
        } catch (Exception e) {
            // Any other failure is only logged, so the caller cannot tell that the rating was not
            // stored.
            Log.e("MensaBewertungDB", "Fehler beim lokalen Speichern der Bewertung", e);
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite accepts UNSIGNED and TINYINT as type names but does not enforce their ranges. The
        // primary key is what makes the insert in saveRating fail for a repeated dish id.
        db.execSQL("CREATE TABLE bewertungen (" +
                "produkt_id INTEGER UNSIGNED PRIMARY KEY," +
                "bewertung TINYINT UNSIGNED," +
                "kommentar TEXT" + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Bisher gibt es nur Datenbankversion 1
    }
}
