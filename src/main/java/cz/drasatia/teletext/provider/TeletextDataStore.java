/*
 * Offers static helpers that turn favorite and channel data items into column values and carry out
 * favorite, channel and count operations through the ContentResolver on TeletextContentProvider's
 * URIs. Callers pass a Context, which each method uses only to get its resolver; no state is kept
 * between calls. Favorites are added and removed one row at a time, while channels are replaced in
 * bulk, and reads return a count or a ChannelDataItem built from the returned cursor.
 */
package cz.drasatia.teletext.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import cz.drasatia.teletext.data.ChannelDataItem;
import cz.drasatia.teletext.data.FavoriteDataItem;

import java.util.ArrayList;

/**
 * Wrapper to perform actions on user favorites and channels data.
 */
public class TeletextDataStore
{
    /**
     * Convenience method to convert FavoriteDataItem to ContentValues
     */
    private static ContentValues favoriteToValues(FavoriteDataItem item)
    {
        // UpdateTime is not set here; addFavorite adds it so each insert carries the time it was
        // saved.
        final ContentValues values = new ContentValues();
        values.put("FavoritePage", item.page);
        values.put("FavoriteChannelId", item.channelId);
        values.put("FavoriteChannelCountry", item.country);
        values.put("FavoriteChannelIcon", item.icon);
        values.put("FavoriteName", item.name);
        return values;
    }

    public static Uri addFavorite(FavoriteDataItem item, Context context)
    {
        Log.i("ContentProviderClient", "adding favItem: channelId:" + item.channelId + " page:" + item.page);
        final ContentValues values = favoriteToValues(item);
        values.put("UpdateTime", System.currentTimeMillis());
        // Returns null when a favorite with the same page and channel id already exists, since the
        // provider ignores the conflicting row.
        return context.getContentResolver().insert(TeletextContentProvider.FAVORITE_URI, values);
    }

    public static int removeFavorite(final int channelId, final int page, Context context)
    {
        final ContentResolver resolver = context.getContentResolver();
        // The where clause matches the same two columns as the unique favorite index, so at most
        // one row is removed and the return value is 0 or 1.
        final String whereClause = "FavoriteChannelId" + " = ? AND "
                + "FavoritePage" + " = ? ";
        String[] selectionArgs = {String.valueOf(channelId), String.valueOf(page)};
        return resolver.delete(TeletextContentProvider.FAVORITE_URI, whereClause, selectionArgs);
    }

    public static int saveChannels(final ArrayList<ChannelDataItem> channels, Context context)
    {
        final ContentResolver resolver = context.getContentResolver();
        ContentValues values[] = new ContentValues[channels.size()];
        for (int i = 0; i < channels.size(); i++)
        {
            values[i] = channelToValues(channels.get(i));
            values[i].put("UpdateTime", System.currentTimeMillis());
        }

        // One bulkInsert call sends the whole list, so the provider writes all channels in a
        // single transaction and notifies once.
        return resolver.bulkInsert(TeletextContentProvider.CHANNEL_URI, values);
    }

    private static ContentValues channelToValues(ChannelDataItem item)
    {
        final ContentValues values = new ContentValues();
        // The item's own id is stored as _id, so that id is the channel's key and a second insert
        // with the same id is ignored.
        values.put("_id", item.id);
        values.put("ChannelName", item.name);
        values.put("ChannelType", item.type);
        values.put("ChannelCountry", item.country);
        values.put("ChannelIcon", item.icon);
        values.put("ChannelUrlTemplate", item.urlTemplate);
        values.put("UpdateTime", System.currentTimeMillis());
        return values;
    }

    public static int getChannelCount(Context context)
    {
        final ContentResolver resolver = context.getContentResolver();
        int result;
        // COUNT(*) as the only projected column yields one row whose first column is the row count
        // of the Channel table.
        String[] projection = {"COUNT(*)"};
        final Cursor cursor = resolver.query(TeletextContentProvider.CHANNEL_URI, projection, null, null, null);
        if (cursor.moveToFirst())
        {
            result = cursor.getInt(0);
            cursor.close();
        } else
        {
            result = 0;
        }
        Log.i("ContentProviderClient", "getChannelCount:" + result);
        return result;
    }

    public static int deleteAllChannels(Context context)
    {
        final ContentResolver resolver = context.getContentResolver();
        // A null selection makes the provider delete with "1", removing every channel row and
        // returning how many were removed.
        return resolver.delete(TeletextContentProvider.CHANNEL_URI, null, null);
    }

    public static ChannelDataItem getChannelById(Context context, int id)
    {
        final ContentResolver resolver = context.getContentResolver();
        final String whereClause = "_id" + " = ? ";
        String[] selectionArgs = {String.valueOf(id)};
        return ChannelDataItem.fromCursor(resolver.query(TeletextContentProvider.CHANNEL_URI, null, whereClause,
                selectionArgs, null));
    }

    public static ChannelDataItem getRandomChannelByCountry(Context context, String country)
    {
        final ContentResolver resolver = context.getContentResolver();

        final String whereClause = "ChannelCountry" + " = ? ";
        String[] selectionArgs = {country};

        return ChannelDataItem.fromCursor(resolver.query(TeletextContentProvider.CHANNEL_URI, null, whereClause,
                selectionArgs, " random()" + " LIMIT 1"));
    }

    public static ChannelDataItem getRandomChannel(Context context)
    {
        final ContentResolver resolver = context.getContentResolver();

        return ChannelDataItem.fromCursor(resolver.query(TeletextContentProvider.CHANNEL_URI, null, null, null,
                " random()" + " LIMIT 1"));
    }
}
