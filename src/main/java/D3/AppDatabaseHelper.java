/*
 * Creates and holds the app's SQLite database with two tables, shipping_address and favorites.
 * Callers are meant to obtain it through getInstance, which caches one helper bound to the
 * application context.
 */
package D3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: saved shipping addresses and favourite products.
 */
public class AppDatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "app.db";
    private static final int VERSION = 1;

    /**
     * Cached helper, replaced only when called with a different application context.
     */
    private static AppDatabaseHelper instance;
    private final Context context;

    public AppDatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    /** One helper, and so one open connection, per application. */
    public static AppDatabaseHelper getInstance(Context context) {
        Context application = context.getApplicationContext();
        // Using the application context keeps the helper from holding on to an activity.
        if (instance == null || instance.context != application) {
            instance = new AppDatabaseHelper(application);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist; after that, table changes here do
        // not reach existing installs.
        db.execSQL("create table shipping_address (id integer primary key autoincrement, name text, phone text, "
                + "province_id integer, province text, city_id integer, city text, postal_code text, address text)");
        db.execSQL("create table favorites (id integer primary key autoincrement, product_id text, "
                + "provider_id integer, voucher_id integer)");
    }

    /**
     * Called only when VERSION exceeds the version stored in an existing file; as written it
     * changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
