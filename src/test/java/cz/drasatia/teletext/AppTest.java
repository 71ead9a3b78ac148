package cz.drasatia.teletext;

import android.support.v4.app.Fragment;

import cz.drasatia.teletext.activity.MainActivity;
import cz.drasatia.teletext.data.AppPreferences;
import cz.drasatia.teletext.fragment.ChannelContentFragment;
import cz.drasatia.teletext.host.Launcher;
import cz.drasatia.teletext.host.TeletextServer;
import cz.drasatia.teletext.provider.TeletextContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;

/** Starts the app as the launcher does, against the stand-in server with its sample config. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected AppPreferences preferences;

    @BeforeClass
    public static void startServer() throws IOException {
        Launcher.startServer();
    }

    /** The preferences object outlives a test's application, so each test starts it afresh. */
    @Before
    public void resetState() {
        Launcher.server.config = TeletextServer.SAMPLE_CONFIG;
        Launcher.server.answered.clear();
        Launcher.server.removed.clear();
        preferences = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        preferences.setChannelId(0);
        preferences.setChannelsConfigRevision(0);
        preferences.setRowCount(3);
        // A store load still running from the test before may have set up the provider on that test's
        // application, and so on its database: this test's application gets its own.
        Robolectric.setupContentProvider(TeletextContentProvider.class, TeletextContentProvider.CHANNEL_URI.getAuthority());
    }

    @After
    public void closeActivities() {
        Launcher.closeStarted();
    }

    /** Launches MainActivity, runs the sync that it starts and waits for the page thumbnails. */
    protected MainActivity startAndSync() throws Exception {
        MainActivity activity = (MainActivity) Launcher.launch();
        Launcher.runStartedServices();
        Launcher.idleUntil(() -> Launcher.thumbnailsShown(activity.getWindow().getDecorView()));
        return activity;
    }

    protected static ChannelContentFragment content(MainActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (ChannelContentFragment) fragment;
    }
}
