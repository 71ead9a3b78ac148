/*
 * Stores teletext channels and user favorites in a local SQLite database and exposes them to other
 * components as content URIs. A URI is matched to a numeric code, and the code picks the table,
 * the base URI for returned row URIs, the MIME type and which operations are allowed. Every
 * insert, update and delete ends in notifyUriChanged, which either notifies the ContentResolver at
 * once or, while the static batch flag is on, queues the URI until setBatchMode(false) flushes the
 * queue. Because the batch flag and the queue are static, batch mode applies to all instances of
 * the provider in the process.
 */
package cz.drasatia.teletext.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Content Provider implementation, exposing favorites, channels and list of countries
 */
public class TeletextContentProvider extends ContentProvider
{
    public static final Uri CHANNEL_URI = Uri.parse("content://cz.drasatia.teletext.provider.TeletextContentProvider/channel");
    public static final Uri CHANNEL_COUNTRY_URI = Uri.parse("content://cz.drasatia.teletext.provider.TeletextContentProvider/channel/country");
    public static final Uri FAVORITE_URI = Uri.parse("content://cz.drasatia.teletext.provider.TeletextContentProvider/favorite");

    /**
     * Created in onCreate and used by every query and write; each operation asks it for a database
     * when it runs.
     */
    private DatabaseHelper dbHelper;

    private static final UriMatcher uriMatcher;

    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Match codes: 1 is the channel table, 2 one channel, 3 the favorite table, 4 one
        // favorite, 5 channels grouped by country. getTableName, getBaseUri, query, getType, delete
        // and bulkInsert test these numbers directly, so a renumbering must touch all of them.
        uriMatcher.addURI("cz.drasatia.teletext.provider.TeletextContentProvider", "channel", 1);
        // "channel/country" is added before "channel/#", and the # wildcard only matches digits,
        // so "country" is never taken as a row id.
        uriMatcher.addURI("cz.drasatia.teletext.provider.TeletextContentProvider", "channel/country", 5);
        uriMatcher.addURI("cz.drasatia.teletext.provider.TeletextContentProvider", "channel/#", 2);
        uriMatcher.addURI("cz.drasatia.teletext.provider.TeletextContentProvider", "favorite", 3);
        uriMatcher.addURI("cz.drasatia.teletext.provider.TeletextContentProvider", "favorite/#", 4);
    }

    /**
     * While true, change notifications are queued instead of sent; it is switched on and off only
     * through setBatchMode.
     */
    private static boolean batchMode;
    /**
     * Queue of URIs waiting to be notified, in the order of their latest change; pendingUriSet
     * holds the same URIs so a duplicate can be found without scanning the list.
     */
    private static LinkedList<Uri> pendingNotifications;
    private static HashSet<Uri> pendingUriSet;

    static
    {
        pendingNotifications = new LinkedList<Uri>();
        pendingUriSet = new HashSet<Uri>();
    }

    /**
     * Helper database class able to deploy and upgrade the database
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // The Channel _id is a plain integer primary key without autoincrement, so channel
            // rows keep the ids given in the inserted values.
            db.execSQL("CREATE TABLE "
                            + "Channel"
                            + " ("
                            + "_id" + " integer primary key, "
                            + "ChannelName" + " text, "
                            + "ChannelCountry" + " text, "
                            + "ChannelType" + " integer, "
                            + "ChannelIcon" + " text, "
                            + "ChannelUrlTemplate" + " text, "
                            + "UpdateTime" + " integer);"
            );

            db.execSQL("CREATE TABLE "
                            + "Favorite"
                            + " ("
                            + "_id" + " integer primary key autoincrement, "
                            + "FavoritePage" + " integer, "
                            + "FavoriteChannelId" + " integer, "
                            + "FavoriteChannelCountry" + " text, "
                            + "FavoriteChannelIcon" + " text, "
                            + "FavoriteName" + " text, "
                            + "UpdateTime" + " integer);"
            );
            // execSQL runs a single statement only, so the index gets its own call
            db.execSQL("CREATE UNIQUE INDEX " + "IndexPageChannelId" + " ON "
                            + "Favorite" + " (" + "FavoritePage" + ","
                            + "FavoriteChannelId" + ");"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w("TeletextContentProvider", "Upgrading from version " + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            // Both tables are dropped (their indexes go with them) and rebuilt empty, so raising
            // the version passed in onCreate deletes every saved favorite as well as the channel
            // list.
            db.execSQL("DROP TABLE IF EXISTS " + "Channel" + ";");
            db.execSQL("DROP TABLE IF EXISTS " + "Favorite" + ";");

            onCreate(db);
        }
    }

    @Override
    public boolean onCreate()
    {
        // Version 9 is compared with the version stored in the database file; a different stored
        // version runs DatabaseHelper.onUpgrade.
        dbHelper = new DatabaseHelper(getContext(), "teletext.db", null, 9);
        return true;
    }

    private String getTableName(Uri uri)
    {
        // Codes 1, 2 and 5 all map to the Channel table; any URI the matcher does not know yields
        // null.
        switch (uriMatcher.match(uri))
        {
        case 1:
        case 5:
        case 2:
        {
            return "Channel";
        }
        case 3:
        case 4:
        {
            return "Favorite";
        }
        default:
            return null;
        }
    }

    private Uri getBaseUri(Uri uri)
    {
        // Used by insert to build the URI of a new row, so a new favorite with id 7 is reported as
        // FAVORITE_URI plus "/7".
        switch (uriMatcher.match(uri))
        {
        case 1:
        case 5:
        case 2:
        {
            return CHANNEL_URI;
        }
        case 3:
        case 4:
        {
            return FAVORITE_URI;
        }
        default:
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteDatabase db;
        try
        {
            // A writable database is asked for first; if opening it for writing fails with
            // SQLiteException, reading falls back to a read-only handle.
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException exception)
        {
            db = dbHelper.getReadableDatabase();
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        String[] groupBy = null;
        if (uriMatcher.match(uri) == 5)
        {
            // Only the channel/country URI groups rows; the grouping column is passed to the
            // builder as the literal "ChannelCountry" string, and groupBy only decides whether
            // that happens.
            groupBy = new String[] {"ChannelCountry"};
        }

        queryBuilder.setTables(getTableName(uri));

        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null == groupBy ? null
                : "ChannelCountry", null, sortOrder);

        Log.w("TeletextContentProvider", "uri:" + uri.toString());

        if (c == null)
        {
            Log.e("TeletextContentProvider", "cursor NULL");
        }
        // The cursor watches the requested URI, so it is told of a change when notifyChange is
        // called for that URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri)
    {
        switch (uriMatcher.match(uri))
        {
        case 1:
        {
            return "vnd.android.cursor.dir/vnd.cz.drasatia.teletext.channel";
        }
        case 2:
        {
            return "vnd.android.cursor.item/vnd.cz.drasatia.teletext.channel";
        }
        case 3:
        {
            return "vnd.android.cursor.dir/vnd.cz.drasatia.teletext.favorite";
        }
        case 4:
        {
            return "vnd.android.cursor.item/vnd.cz.drasatia.teletext.favorite";
        }
        default:
            // The channel/country URI (code 5) has no MIME type here and lands in this branch
            // along with unknown URIs.
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        // The id in a channel/# or favorite/# path limits the delete to that row, within the
        // selection where one is given.
        if (uriMatcher.match(uri) == 2 || uriMatcher.match(uri) == 4)
        {
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
        }
        if (null == selection)
        {
            // Passing "1" rather than a null where clause makes SQLiteDatabase.delete return the
            // number of rows removed when every row is deleted.
            selection = "1";
        }
        int countDeleted = database.delete(getTableName(uri), selection, selectionArgs);

        notifyUriChanged(uri);

        return countDeleted;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // With CONFLICT_IGNORE a row that breaks a key or the unique favorite index is skipped and
        // -1 is returned; that case returns null and sends no notification.
        long id = db.insertWithOnConflict(getTableName(uri), null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (id > -1)
        {
            // The notified URI is the new row's URI, not the one passed in; for a channel insert
            // the id is the _id given in the values.
            uri = ContentUris.withAppendedId(getBaseUri(uri), id);
            notifyUriChanged(uri);
            return uri;
        }

        return null;
    }

    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int match = uriMatcher.match(uri);
        String tableName = getTableName(uri);
        // Only the table URIs (channel, favorite) accept bulk inserts; single-row and country URIs
        // throw.
        if (match != 1 && match != 3)
        {
            throw new UnsupportedOperationException("unsupported uri: " + uri);
        }
        int countInserted = 0;
        // Running all inserts in one transaction commits them together; if any insert throws,
        // endTransaction rolls back, countInserted stays 0 and the exception propagates.
        db.beginTransaction();
        try
        {
            for (int i = 0; i < values.length; i++)
            {
                ContentValues value = values[i];
                db.insertWithOnConflict(tableName, null, value, SQLiteDatabase.CONFLICT_IGNORE);
            }
            db.setTransactionSuccessful();
            // The count is the length of the input array, so rows skipped by CONFLICT_IGNORE, such
            // as a channel whose _id already exists, are still counted.
            countInserted = values.length;
        } finally
        {
            db.endTransaction();
        }

        if (countInserted > 0)
        {
            // A single notification is sent for the table URI regardless of how many rows were
            // written.
            notifyUriChanged(uri);
        }
        return countInserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int countUpdated = db.update(getTableName(uri), values, selection, selectionArgs);

        notifyUriChanged(uri);

        return countUpdated;
    }

    private void notifyUriChanged(Uri uri)
    {
        if (batchMode)
        {
            /*
             * while in batchMode we will store uris to later notify all changed
             * data at once when batchMode is disabled
             */
            synchronized (TeletextContentProvider.class)
            {
                // A URI already queued is moved to the end instead of queued again, so changes to
                // A, then B, then A leave the queue as B, A and each URI is notified once.
                if (pendingUriSet.contains(uri))
                {
                    pendingNotifications.remove(uri);
                }
                pendingNotifications.add(uri);
                pendingUriSet.add(uri);
            }
        } else
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /**
     * Enabling only sets the flag. Disabling sends every queued URI in order and empties both
     * collections, under the same lock as the queueing in notifyUriChanged.
     */
    public static synchronized void setBatchMode(Context context, boolean enable)
    {
        // The method is static synchronized and so holds the TeletextContentProvider.class lock,
        // the same lock notifyUriChanged takes to queue.
        batchMode = enable;
        if (!enable)
        {
            Uri uri;
            while ((uri = pendingNotifications.poll()) != null)
            {
                context.getContentResolver().notifyChange(uri, null);
                pendingUriSet.remove(uri);
            }
        }
    }
}
