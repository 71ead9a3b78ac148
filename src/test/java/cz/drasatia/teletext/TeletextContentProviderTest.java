/*
 * Checks the content provider and TeletextDataStore directly through the application context, with
 * no server or activity involved. The tests cover MIME types and refused URIs, grouping channels
 * by country, which row wins on a conflicting insert, favorite add and remove counts, batched
 * change notifications and the stored row count.
 */
package cz.drasatia.teletext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import cz.drasatia.teletext.data.AppPreferences;
import cz.drasatia.teletext.data.ChannelDataItem;
import cz.drasatia.teletext.data.FavoriteDataItem;
import cz.drasatia.teletext.provider.TeletextContentProvider;
import cz.drasatia.teletext.provider.TeletextDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The store's rules: URI matching, grouping by country, conflicts, batched notifications, row count. */
@RunWith(RobolectricTestRunner.class)
public class TeletextContentProviderTest {
    /**
     * Every test goes through this context's resolver, so it reaches the application's own store.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A table URI gives a dir type and a URI with an id gives an item type. The country URI has no
     * type, and a bulk insert into a single favorite is refused.
     */
    @Test
    public void urisMatchTheirTablesAndOthersAreRefused() {
        TeletextContentProvider provider = Robolectric.buildContentProvider(TeletextContentProvider.class).create().get();
        assertEquals("vnd.android.cursor.dir/vnd.cz.drasatia.teletext.channel", provider.getType(TeletextContentProvider.CHANNEL_URI));
        assertEquals("vnd.android.cursor.item/vnd.cz.drasatia.teletext.channel",
                provider.getType(Uri.withAppendedPath(TeletextContentProvider.CHANNEL_URI, "4")));
        assertEquals("vnd.android.cursor.dir/vnd.cz.drasatia.teletext.favorite", provider.getType(TeletextContentProvider.FAVORITE_URI));
        assertEquals("vnd.android.cursor.item/vnd.cz.drasatia.teletext.favorite",
                provider.getType(Uri.withAppendedPath(TeletextContentProvider.FAVORITE_URI, "4")));
        assertThrows(IllegalArgumentException.class, () -> provider.getType(TeletextContentProvider.CHANNEL_COUNTRY_URI));
        assertThrows(UnsupportedOperationException.class, () -> provider.bulkInsert(
                Uri.withAppendedPath(TeletextContentProvider.FAVORITE_URI, "4"), new ContentValues[0]));
    }

    /**
     * Channels 1 to 3, spread over CZ and DE, group into 2 countries, and saving id 1 again keeps
     * the stored row. A favorite is keyed by channel and page: a repeat returns null, the same
     * page on channel 2 is new, and removing twice gives 1 and then 0.
     */
    @Test
    public void countriesGroupAndAnExistingRowWinsOverANewOne() {
        TeletextDataStore.saveChannels(channels(new ChannelDataItem(1, 1, "One", "CZ", "i", "t"),
                new ChannelDataItem(2, 1, "Two", "CZ", "i", "t"), new ChannelDataItem(3, 1, "Three", "DE", "i", "t")), context);
        try (Cursor countries = context.getContentResolver().query(TeletextContentProvider.CHANNEL_COUNTRY_URI,
                null, null, null, "_id")) {
            assertEquals(2, countries.getCount());
        }
        TeletextDataStore.saveChannels(channels(new ChannelDataItem(1, 2, "Renamed", "SK", "i", "t")), context);
        assertEquals("One", TeletextDataStore.getChannelById(context, 1).name);

        assertNotNull(TeletextDataStore.addFavorite(new FavoriteDataItem(100, 1, "One: 100", "CZ", "i"), context));
        assertNull(TeletextDataStore.addFavorite(new FavoriteDataItem(100, 1, "One: 100", "CZ", "i"), context));
        assertNotNull(TeletextDataStore.addFavorite(new FavoriteDataItem(100, 2, "Two: 100", "CZ", "i"), context));
        assertEquals(1, TeletextDataStore.removeFavorite(1, 100, context));
        assertEquals(0, TeletextDataStore.removeFavorite(1, 100, context));
        Uri single = TeletextDataStore.addFavorite(new FavoriteDataItem(101, 2, "Two: 101", "CZ", "i"), context);
        assertEquals(1, context.getContentResolver().delete(single, null, null));
        assertEquals(1, TeletextDataStore.removeFavorite(2, 100, context));
        // The count is 3 because the second save of id 1 added no row.
        assertEquals(3, TeletextDataStore.deleteAllChannels(context));
    }

    /**
     * The delete touches CHANNEL_URI, the favorite insert its own URI, and the save CHANNEL_URI
     * again. Turning batch mode off sends each URI once, with the channel URI last because its
     * last change came last.
     */
    @Test
    public void batchModeSendsEachChangedUriOnceInTheOrderOfItsLastChange() {
        List<Uri> changed = new ArrayList<>();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changed.add(uri);
            }
        };
        context.getContentResolver().registerContentObserver(TeletextContentProvider.CHANNEL_URI, true, observer);
        context.getContentResolver().registerContentObserver(TeletextContentProvider.FAVORITE_URI, true, observer);
        // While batch mode is on nothing is sent, which the empty list below confirms.
        TeletextContentProvider.setBatchMode(context, true);
        TeletextDataStore.deleteAllChannels(context);
        Uri favorite = TeletextDataStore.addFavorite(new FavoriteDataItem(100, 1, "One: 100", "CZ", "i"), context);
        TeletextDataStore.saveChannels(channels(new ChannelDataItem(1, 1, "One", "CZ", "i", "t")), context);
        assertEquals(0, changed.size());
        TeletextContentProvider.setBatchMode(context, false);
        assertEquals(Arrays.asList(favorite, TeletextContentProvider.CHANNEL_URI), changed);
    }

    /**
     * A row count of 0 is stored as the default, 3, and any other value is kept.
     */
    @Test
    public void rowCountZeroIsStoredAsTheDefault() {
        AppPreferences preferences = new AppPreferences(context);
        preferences.setRowCount(0);
        assertEquals(3, preferences.getRowCount());
        preferences.setRowCount(5);
        assertEquals(5, preferences.getRowCount());
    }

    /**
     * Copies the items into an ArrayList, the type saveChannels takes, which Arrays.asList does
     * not return.
     */
    private static ArrayList<ChannelDataItem> channels(ChannelDataItem... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
