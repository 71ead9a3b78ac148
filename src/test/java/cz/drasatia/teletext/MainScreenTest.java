/*
 * Tests the main screen from launch to the page grid. Most tests set a channel id in the
 * preferences and call startAndSync, which runs the channel sync against the server's config and
 * waits for the thumbnails. Others launch only and run the sync service themselves through sync.
 * The channel picker, the grid and the page jump dialog are driven by clicks, then checked through
 * adapter views, the layout manager, toasts and the preferences. Grid position p shows page 100 +
 * p, which ties the header texts and jump targets together.
 */
package cz.drasatia.teletext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import cz.drasatia.teletext.activity.MainActivity;
import cz.drasatia.teletext.fragment.ChannelSelectionFragment;
import cz.drasatia.teletext.fragment.FavoriteSelectionFragment;
import cz.drasatia.teletext.fragment.dialog.PageJumpDialogFragment;
import cz.drasatia.teletext.host.Launcher;
import cz.drasatia.teletext.provider.TeletextDataStore;
import cz.drasatia.teletext.service.SyncService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;

/** The main screen: launch, channel sync, channel restore, channel picker, page grid and page jump. */
public class MainScreenTest extends AppTest {

    /**
     * This test only launches the activity, so the sync service is seen as started but has not run
     * yet.
     */
    @Test
    public void launchSetsUpAppShowsLogoToolbarAndBothDrawersAndStartsSync() throws Exception {
        MainActivity activity = (MainActivity) Launcher.launch();
        TeletextApplication app = (TeletextApplication) activity.getApplication();
        assertNotNull(app.getApiClient());
        assertNotNull(VideoCastManager.getInstance());
        ActionBar bar = activity.getSupportActionBar();
        // Masking with both flags checks that the logo is shown and the title is not.
        assertEquals(ActionBar.DISPLAY_USE_LOGO, bar.getDisplayOptions() & (ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_TITLE));
        assertTrue(activity.findViewById(R.id.mainToolbar).isShown());
        Fragment channels = activity.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        assertTrue(channels instanceof ChannelSelectionFragment);
        assertEquals(Gravity.START, ((DrawerLayout.LayoutParams) channels.getView().getLayoutParams()).gravity);
        Fragment favorites = activity.getSupportFragmentManager().findFragmentById(R.id.right_drawer);
        assertTrue(favorites instanceof FavoriteSelectionFragment);
        assertEquals(Gravity.END, ((DrawerLayout.LayoutParams) favorites.getView().getLayoutParams()).gravity);
        assertEquals(SyncService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
    }

    /**
     * The sample config gives 6 channels at revision 7. Syncing it again, or syncing a missing
     * file, changes nothing and broadcasts nothing. An empty list at revision 8 broadcasts and
     * toasts sync_error.
     */
    @Test
    public void syncReplacesChannelsOnlyOnANewRevisionAndReportsAnEmptyList() throws Exception {
        MainActivity activity = (MainActivity) Launcher.launch();
        // The count is kept in an array so the anonymous receiver can update it.
        int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("cz.drasatia.teletext.service.action.Sync"));
        Launcher.runStartedServices();
        assertEquals(6, TeletextDataStore.getChannelCount(activity));
        assertEquals(7, preferences.getChannelsConfigRevision());
        assertEquals(1, broadcasts[0]);
        assertNotNull(content(activity));

        // The same revision 7 comes back here, so no new broadcast is expected.
        sync(activity);
        Launcher.server.config = Paths.get("no-such-config.json");
        sync(activity);
        assertEquals(1, broadcasts[0]);
        assertEquals(6, TeletextDataStore.getChannelCount(activity));
        assertNull(ShadowToast.getLatestToast());

        Path empty = Files.createTempFile("channels", ".json");
        Files.write(empty, "{\"revision\": 8, \"channels\": []}".getBytes());
        Launcher.server.config = empty;
        sync(activity);
        assertEquals(2, broadcasts[0]);
        assertEquals(activity.getString(R.string.sync_error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With no saved channel, since AppTest sets id 0, a CZ channel is chosen under a cs_CZ locale.
     * A saved id wins over the locale when the sync reloads the channels.
     */
    @Test
    public void restoreShowsTheSavedChannelElseOneOfTheDeviceCountry() throws Exception {
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("cs", "CZ"));
        try {
            MainActivity activity = startAndSync();
            assertEquals("CZ", content(activity).getChannel().country);
            assertCheckedInPicker(activity, content(activity).getChannel().id);
            preferences.setChannelId(31);
            // Revision 0 makes the next sync treat the config as new and replace the channels.
            preferences.setChannelsConfigRevision(0);
            MainActivity again = startAndSync();
            assertEquals("Berlin Text", content(again).getChannel().name);
            // the sync replaced the channels, and the channel already shown stays as it is
            assertEquals(0, again.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals("Berlin Text", again.getSupportActionBar().getTitle());
            assertCheckedInPicker(again, 31);
        } finally {
            // Locale.setDefault affects the whole JVM, so the device locale is put back even if an
            // assertion fails.
            Locale.setDefault(device);
        }
    }

    /**
     * Channel 11 is in Czechia, which has 3 channels. itemSelection switches the list to
     * countries, tapping Germany lists its two channels, and tapping Hamburg, id 32, shows it and
     * saves it.
     */
    @Test
    public void pickerListsCountriesThenTheirChannelsAndShowsAndSavesTheTappedOne() throws Exception {
        preferences.setChannelId(11);
        MainActivity activity = startAndSync();
        View drawer = activity.findViewById(R.id.left_drawer);
        ListView list = drawer.findViewById(R.id.drawerListView);
        TextView header = drawer.findViewById(R.id.channelSelectionTextView);
        assertEquals("Czechia", header.getText().toString());
        assertEquals(3, list.getCount());

        drawer.findViewById(R.id.itemSelection).performClick();
        assertEquals(activity.getString(R.string.choose_country), header.getText().toString());
        assertEquals("Czechia,Slovakia,Germany", rowTexts(list));
        // Row icons load after the list is shown, so the test waits for the third row's icon.
        Launcher.idleUntil(() -> rowIcon(list, 2).getDrawable() != null);
        assertNotNull(rowIcon(list, 2).getDrawable());

        tapRow(list, 2);
        Launcher.idleUntil(() -> list.getCount() == 2);
        assertEquals("Germany", header.getText().toString());
        assertEquals("Berlin Text,Hamburg Text", rowTexts(list));
        tapRow(list, 1);
        assertEquals(32, content(activity).getChannel().id);
        assertEquals("Hamburg Text", activity.getSupportActionBar().getTitle());
        assertEquals(32, preferences.getChannelId());
    }

    /**
     * The code "at" is named Austria despite its lower case, while "xx" has no name and is shown
     * as the code itself.
     */
    @Test
    public void pickerNamesACountryWhoseCodeIsInOtherCaseOrNotInTheTable() throws Exception {
        Path config = Files.createTempFile("channels", ".json");
        Files.write(config, ("{\"revision\": 8, \"channels\": [" + channel(41, "at") + ", " + channel(51, "xx") + "]}").getBytes());
        Launcher.server.config = config;
        preferences.setChannelId(41);
        MainActivity activity = startAndSync();
        View drawer = activity.findViewById(R.id.left_drawer);
        ListView list = drawer.findViewById(R.id.drawerListView);
        TextView header = drawer.findViewById(R.id.channelSelectionTextView);
        assertEquals("Austria", header.getText().toString());
        drawer.findViewById(R.id.itemSelection).performClick();
        assertEquals("Austria,xx", rowTexts(list));
        tapRow(list, 1);
        assertEquals("xx", header.getText().toString());
    }

    /**
     * Builds one channel entry in the config's JSON form; the name and icon path come from the id,
     * so 41 gives "Text 41" and icons/41.png.
     */
    private static String channel(int id, String country) {
        return "{\"id\": " + id + ", \"type\": 1, \"name\": \"Text " + id + "\", \"country\": \"" + country
                + "\", \"icon\": \"{server}/icons/" + id + ".png\", \"urlTemplate\": \"{server}/pages/t1/%d%s.png\"}";
    }

    /**
     * On channel 21 the 404 log shows that page 101's first URL failed, yet position 1 still
     * loads, while position 5 shows the close icon. The header reads 100 plus the first and last
     * visible positions.
     */
    @Test
    public void gridLoadsEachPageWithItsFallbacksScrollsAndCyclesTheRows() throws Exception {
        preferences.setChannelId(21);
        MainActivity activity = startAndSync();
        RecyclerView grid = content(activity).getView().findViewById(R.id.my_recycler_view);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        assertPage(thumbnail(grid, 0));
        assertTrue(Launcher.server.answered.contains("404 /pages/t4/101a.png"));
        assertPage(thumbnail(grid, 1));
        assertCloseIcon(thumbnail(grid, 5));
        TextView header = content(activity).getView().findViewById(R.id.header);
        assertEquals("100-" + (100 + layout.findLastVisibleItemPosition()), header.getText().toString());

        // For example, with position 8 last visible, the button must bring position 108 into view.
        // The scroll is animated, so the looper is run through 3 seconds of clock.
        int target = layout.findLastVisibleItemPosition() + 100;
        content(activity).getView().findViewById(R.id.plusHundredButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(layout.findFirstVisibleItemPosition() <= target && target <= layout.findLastVisibleItemPosition());
        assertEquals((100 + layout.findFirstVisibleItemPosition()) + "-" + (100 + layout.findLastVisibleItemPosition()),
                header.getText().toString());

        // The row count starts at 3, set in AppTest. Add moves it to 4, 5 and 6 and then wraps to
        // 1, and remove from 1 wraps back to 6; each value is kept in the preferences.
        for (int rows : new int[] {4, 5, 6, 1}) {
            shadowOf(activity).clickMenuItem(R.id.action_add);
            assertEquals(rows, spans(activity));
        }
        assertEquals(1, preferences.getRowCount());
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        assertEquals(6, spans(activity));
        assertEquals(6, preferences.getRowCount());
    }

    /**
     * The field opens with 100, and entering 450 brings position 350 into view. 1000 is refused
     * with jumpError, and a new dialog is shown again.
     */
    @Test
    public void pageJumpScrollsToAValidPageAndAsksAgainAfterAnInvalidOne() throws Exception {
        MainActivity activity = startAndSync();
        View header = content(activity).getView().findViewById(R.id.header);
        header.performClick();
        AlertDialog dialog = jumpDialog(activity);
        EditText field = dialog.findViewById(R.id.pageJump);
        assertEquals("100", field.getText().toString());
        field.setText("450");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GridLayoutManager layout = (GridLayoutManager) ((RecyclerView) content(activity).getView()
                .findViewById(R.id.my_recycler_view)).getLayoutManager();
        assertTrue(layout.findFirstVisibleItemPosition() <= 350 && 350 <= layout.findLastVisibleItemPosition());

        header.performClick();
        dialog = jumpDialog(activity);
        ((EditText) dialog.findViewById(R.id.pageJump)).setText("1000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.jumpError), ShadowToast.getTextOfLatestToast());
        AlertDialog again = jumpDialog(activity);
        assertTrue(again != dialog && again.isShowing());
    }

    /**
     * Starts the sync service and runs it, so the store and the broadcasts are up to date when
     * this returns.
     */
    private static void sync(MainActivity activity) throws Exception {
        SyncService.start(activity);
        Launcher.runStartedServices();
    }

    private static void assertCheckedInPicker(MainActivity activity, int channelId) {
        ListView list = activity.findViewById(R.id.left_drawer).findViewById(R.id.drawerListView);
        // The item id at the checked position is the channel id.
        assertEquals(channelId, list.getItemIdAtPosition(list.getCheckedItemPosition()));
    }

    private static String rowTexts(ListView list) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // A fresh row is built from the adapter for each position, so rows off screen are read
            // too.
            View row = list.getAdapter().getView(i, null, list);
            texts.append(i > 0 ? "," : "").append(((TextView) row.findViewById(android.R.id.text1)).getText());
        }
        return texts.toString();
    }

    private static ImageView rowIcon(ListView list, int position) {
        // A ListView has no child views until it is laid out. Measuring and laying it out creates
        // them so that getChildAt can return the row, which matches the position while the list
        // starts at position 0.
        list.measure(0, 0);
        list.layout(0, 0, 600, 800);
        return list.getChildAt(position).findViewById(R.id.imageIcon);
    }

    private static void tapRow(ListView list, int position) {
        // Idling the main looper lets the work the tap posted run before the caller checks the
        // result.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Package-visible so other tests can use it; the row must be laid out for this to find it.
     */
    static ImageView thumbnail(RecyclerView grid, int position) {
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.teletextImage);
    }

    /** A page image is 4:3, scaled to the view; the close icon is square. */
    static void assertPage(ImageView view) {
        Drawable image = view.getDrawable();
        // Height over width must be 0.75, as with 480 by 360, within 0.02.
        assertEquals(0.75, image.getIntrinsicHeight() / (double) image.getIntrinsicWidth(), 0.02);
    }

    static void assertCloseIcon(ImageView view) {
        Drawable image = view.getDrawable();
        // The close icon shows a missing page and is told apart from a page image by its square
        // shape.
        assertEquals(image.getIntrinsicHeight(), image.getIntrinsicWidth());
    }

    private static int spans(MainActivity activity) {
        RecyclerView grid = content(activity).getView().findViewById(R.id.my_recycler_view);
        // The span count is the rows setting that the add and remove menu items change.
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    private static AlertDialog jumpDialog(MainActivity activity) {
        // The dialog fragment is added by a transaction that runs only when the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        PageJumpDialogFragment fragment = (PageJumpDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("pagejump-fragment");
        return (AlertDialog) fragment.getDialog();
    }
}
