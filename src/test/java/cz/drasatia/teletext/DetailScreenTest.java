/*
 * Drives the page detail screen end to end. Each test picks a channel in the preferences, launches
 * the main screen through startAndSync, taps a card in the page grid and builds the DetailActivity
 * from the intent that tap recorded. openDetail, awaitImage and toggleFavorite wait on what the
 * screen shows, because images, tints and favorite changes appear some time after the click.
 * Results are read from the views, the toasts, the server's answered and removed lists, the saved
 * picture files and the messages logged under the Tracker tag.
 */
package cz.drasatia.teletext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import cz.drasatia.teletext.activity.DetailActivity;
import cz.drasatia.teletext.activity.MainActivity;
import cz.drasatia.teletext.host.Launcher;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The page detail: page image, subpage, favorites, download, share, cast and analytics. */
public class DetailScreenTest extends AppTest {
    /**
     * Read comes first, then write. The grant-result arrays passed to onRequestPermissionsResult
     * below follow this order, and STORAGE[1] is the permission given a rationale.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Some tests switch the shared cast manager to connected; this sets it back after each test so
     * the next one starts with no device.
     */
    @After
    public void disconnectCastDevice() {
        VideoCastManager.getInstance().setDeviceConnected(false);
    }

    /**
     * On channel 13, grid position 1 is page 101: a long press only toasts its number, and a tap
     * opens the detail. Position 5, page 105, gets a 404 and shows the close icon instead.
     */
    @Test
    public void cardTapOpensThePageWithTitleTintAndFallbacksAndHomeGoesBack() throws Exception {
        preferences.setChannelId(13);
        MainActivity main = startAndSync();
        card(main, 1).performLongClick();
        assertEquals("101", ShadowToast.getTextOfLatestToast());
        DetailActivity detail = openDetail(main, 1).get();
        assertEquals("Ostrava Text: 101", detail.getSupportActionBar().getTitle());
        MainScreenTest.assertPage(detail.findViewById(R.id.detailImage));
        // The server answered 404 for this page's first URL, yet assertPage passed, so the image
        // was loaded from a further URL for the same page.
        assertTrue(Launcher.server.answered.contains("404 /pages/t3/10101.png"));
        Toolbar toolbar = detail.findViewById(R.id.mainToolbar);
        // The main toolbar keeps its plain colour. The detail toolbar is tinted only after its
        // image is in, so the test waits for the colour to differ rather than reading it at once.
        int untinted = ((ColorDrawable) main.findViewById(R.id.mainToolbar).getBackground()).getColor();
        Launcher.idleUntil(() -> ((ColorDrawable) toolbar.getBackground()).getColor() != untinted);
        assertNotEquals(untinted, ((ColorDrawable) toolbar.getBackground()).getColor());

        DetailActivity missing = openDetail(main, 5).get();
        assertTrue(Launcher.server.answered.contains("404 /pages/t3/105.png"));
        MainScreenTest.assertCloseIcon(missing.findViewById(R.id.detailImage));
        // The home item finishes the detail activity rather than starting the main screen again.
        shadowOf(missing).clickMenuItem(android.R.id.home);
        assertTrue(missing.isFinishing());
    }

    /**
     * Entry 1 of the subpage list is subpage 2, so the title becomes 100/2 and the server serves
     * 100_2.png. recreate then shows that the choice survives the activity being rebuilt.
     */
    @Test
    public void subpagePickLoadsItAndIsKeptOverRecreation() throws Exception {
        preferences.setChannelId(12);
        ActivityController<DetailActivity> controller = openDetail(startAndSync(), 0);
        shadowOf(controller.get()).clickMenuItem(R.id.action_subpage);
        // The subpage dialog is shown through a fragment transaction, which runs only when the
        // main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("subpage-fragment")).getDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        awaitImage(controller.get());
        assertEquals("Brno Text: 100/2", controller.get().getSupportActionBar().getTitle());
        assertTrue(Launcher.server.answered.contains("200 /pages/t2/100_2.png"));
        controller.recreate();
        assertEquals("Brno Text: 100/2", controller.get().getSupportActionBar().getTitle());
    }

    /**
     * Pages 102 and 100 of channel 11 are added in that order, and 101 is added and then removed.
     * The drawer later holds two rows, with 100, the newest, on top.
     */
    @Test
    public void favoriteFollowsTheStoreAndTheDrawerOpensItNewestFirst() throws Exception {
        preferences.setChannelId(11);
        MainActivity main = startAndSync();
        for (int position : new int[] {2, 0}) {
            DetailActivity detail = openDetail(main, position).get();
            assertFalse(favoriteIconFilled(detail));
            toggleFavorite(detail, R.string.fav_added);
            assertTrue(favoriteIconFilled(detail));
        }
        assertTrue(hits().contains("hit {category=favorite_add, action=CZ, label=Praha Text, value=100}"));
        DetailActivity detail = openDetail(main, 1).get();
        toggleFavorite(detail, R.string.fav_added);
        toggleFavorite(detail, R.string.fav_removed);
        assertFalse(favoriteIconFilled(detail));
        assertTrue(hits().contains("hit {category=favorite_remove, action=CZ, label=Praha Text, value=101}"));

        // Starting on another channel shows that tapping a favorite first switches to the
        // favorite's own channel, 11, and then opens its page.
        preferences.setChannelId(31);
        MainActivity again = startAndSync();
        ListView favorites = (ListView) again.getSupportFragmentManager().findFragmentById(R.id.right_drawer).getView();
        assertEquals(2, favorites.getCount());
        View newest = favorites.getAdapter().getView(0, null, favorites);
        assertEquals("Praha Text: 100", ((TextView) newest.findViewById(android.R.id.text1)).getText().toString());
        favorites.performItemClick(newest, 0, favorites.getItemIdAtPosition(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(11, content(again).getChannel().id);
        // Robolectric only records started activities, so the opened detail is checked through its
        // intent, whose key-page extra carries the page number.
        Intent opened = shadowOf(again).getNextStartedActivity();
        assertEquals(100, opened.getIntExtra("key-page", 0));
        assertTrue(hits().contains("hit {category=channel, action=CZ, label=Praha Text}"));
    }

    /**
     * Covers three paths. A page that failed to load gives not_loaded without any permission
     * request. A denial gives no_permission. After a rationale and a grant the image is saved, and
     * a later download of a path the server no longer serves ends in download_fail.
     */
    @Test
    public void downloadSavesTheShownImageOnlyWithPermissionAndOnlyWhenServed() throws Exception {
        preferences.setChannelId(13);
        MainActivity main = startAndSync();
        DetailActivity missing = openDetail(main, 5).get();
        shadowOf(missing).clickMenuItem(R.id.action_download);
        assertEquals(missing.getString(R.string.not_loaded), ShadowToast.getTextOfLatestToast());

        DetailActivity detail = openDetail(main, 1).get();
        shadowOf(detail).clickMenuItem(R.id.action_download);
        // The app asks for storage with request code 1, and the test reuses that code when it
        // answers in the platform's place.
        assertEquals(1, shadowOf(detail).getLastRequestedPermission().requestCode);
        detail.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(detail.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());

        // With a rationale due, the click first shows the explaining dialog. Its positive button
        // leads on to the request, which is answered here as granted.
        shadowOf(detail.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        shadowOf(detail).clickMenuItem(R.id.action_download);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog rationale = (android.app.AlertDialog) ((DialogFragment) detail.getSupportFragmentManager()
                .findFragmentByTag("AlertDialogFrgmnt")).getDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(detail).grantPermissions(STORAGE);
        detail.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // the page's first URL failed, so the second one is saved
        awaitSavedPage(detail, "Ostrava_Text_101\\.png", "pages/t3/101.png");
        assertTrue(hits().contains("hit {category=download, action=CZ, label=Ostrava Text, value=101}"));

        // Once the path is in removed, the next download ends with the download_fail toast. That
        // toast appears later, so the test waits for it.
        Launcher.server.removed.add("/pages/t3/101.png");
        shadowOf(detail).clickMenuItem(R.id.action_download);
        Launcher.idleUntil(() -> detail.getString(R.string.download_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(detail.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Storage is granted up front, so share goes straight to saving. The chooser intent wraps an
     * ACTION_SEND of type image/png whose stream is the saved file's URI.
     */
    @Test
    public void shareSavesThePageThenOffersThatFile() throws Exception {
        preferences.setChannelId(31);
        DetailActivity detail = openDetail(startAndSync(), 1).get();
        shadowOf(detail).grantPermissions(STORAGE);
        shadowOf(detail).clickMenuItem(R.id.action_share);
        File saved = awaitSavedPage(detail, "Berlin_Text_101\\.png", "pages/t5/101.png");
        Launcher.idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(hits().contains("hit {category=share, action=DE, label=Berlin Text, value=101}"));
    }

    @Test
    public void castSendsEachLoadedPageToAConnectedDeviceOnly() throws Exception {
        preferences.setChannelId(32);
        MainActivity main = startAndSync();
        assertFalse(((Toolbar) main.findViewById(R.id.mainToolbar)).getMenu().findItem(R.id.media_route_menu_item).isVisible());
        openDetail(main, 0);
        assertNull(VideoCastManager.getInstance().getRemoteMediaInformation());

        VideoCastManager.getInstance().setDeviceConnected(true);
        DetailActivity detail = openDetail(main, 1).get();
        assertTrue(((Toolbar) detail.findViewById(R.id.mainToolbar)).getMenu().findItem(R.id.media_route_menu_item).isVisible());
        MediaInfo media = VideoCastManager.getInstance().getRemoteMediaInformation();
        assertTrue(media.getContentId().endsWith("/pages/t6/101_1.png"));
        assertEquals("image/*", media.getContentType());
        assertEquals("Hamburg Text: 101", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
    }

    /**
     * Opening page 102 with a device connected logs two detail hits: one carrying country, channel
     * and page, and one whose action is the full page title.
     */
    @Test
    public void analyticsGetsDetailAndCastEventsWithTheirFields() throws Exception {
        preferences.setChannelId(21);
        VideoCastManager.getInstance().setDeviceConnected(true);
        openDetail(startAndSync(), 2);
        assertTrue(hits().contains("hit {category=detail, action=SK, label=Bratislava Text, value=102}"));
        assertTrue(hits().contains("hit {category=detail, action=Bratislava Text: 102}"));
    }

    /**
     * findViewHolderForAdapterPosition only finds rows the grid has laid out, so a position off
     * screen gives null here.
     */
    private static View card(MainActivity main, int position) {
        RecyclerView grid = content(main).getView().findViewById(R.id.my_recycler_view);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the page's card and starts the activity that the tap asked for, waiting for its image. */
    private static ActivityController<DetailActivity> openDetail(MainActivity main, int position) throws Exception {
        card(main, position).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume. Adding the controller to Launcher.started lets
        // closeActivities in AppTest close it after the test.
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        Launcher.started.add(controller);
        awaitImage(controller.get());
        return controller;
    }

    /** Waits until the image is no longer the download placeholder, whose middle is blue. */
    private static void awaitImage(DetailActivity detail) throws InterruptedException {
        ImageView image = detail.findViewById(R.id.detailImage);
        // The pixel at (24, 24) is compared with the placeholder's colour. Any other bitmap counts
        // as loaded, including the close icon shown for a missing page.
        Launcher.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(24, 24) != 0xFF1E88E5);
    }

    private static boolean favoriteIconFilled(DetailActivity detail) {
        MenuItem item = ((Toolbar) detail.findViewById(R.id.mainToolbar)).getMenu().findItem(R.id.action_fav);
        // A zero pixel is fully transparent, so the icon counts as filled when it has colour at
        // (12, 12).
        return ((BitmapDrawable) item.getIcon()).getBitmap().getPixel(12, 12) != 0;
    }

    private static void toggleFavorite(DetailActivity detail, int toast) throws InterruptedException {
        // The state is read before the click because the icon changes only some time after it. The
        // toast is checked once that change has shown.
        boolean filled = favoriteIconFilled(detail);
        shadowOf(detail).clickMenuItem(R.id.action_fav);
        Launcher.idleUntil(() -> favoriteIconFilled(detail) != filled);
        assertEquals(detail.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /** Waits for the saved toast, then checks that the file named so holds the bytes that the server sends. */
    private static File awaitSavedPage(DetailActivity detail, String name, String path) throws Exception {
        Launcher.idleUntil(() -> detail.getString(R.string.download_ok).equals(ShadowToast.getTextOfLatestToast()));
        // A saved name is a number, an underscore and the channel-and-page name, which arrives as
        // a regex with its dot escaped. Exactly one such file must exist.
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles((dir, file) -> file.matches("\\d+_" + name));
        assertEquals(1, saved.length);
        // The image is fetched again from the server and must match the file byte for byte, so the
        // saved picture is the served image itself.
        try (InputStream served = new URL(Launcher.server.address() + path).openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(saved[0].toPath()));
        }
        return saved[0];
    }

    private static List<String> hits() {
        List<String> hits = new ArrayList<>();
        // Tests compare whole messages, so the field order and spelling in a hit must match
        // exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.add(item.msg);
        }
        return hits;
    }
}
