package cz.drasatia.teletext.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start, as a phone does it, in Robolectric: starts the stand-in server, starts
 * the launcher activity of the manifest, runs the service that it asked for (Robolectric records a
 * started service but does not run it), runs the main looper until the page thumbnails have come,
 * then prints the channel shown and saves a screenshot to target/teletext-start.png.
 * Its steps serve the app's tests too. Run: {@code mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    /** One stand-in server for the whole run; the app's tests use it too. */
    public static TeletextServer server;

    /** The activities started by launch, and by tests that add theirs, until closeStarted. */
    public static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Before the application starts, so that it reads the server setting. */
    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = new TeletextServer(0);
            System.setProperty("teletext.server", server.address());
        }
    }

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        runStartedServices();
        View screen = activity.getWindow().getDecorView();
        idleUntil(() -> thumbnailsShown(screen));
        System.out.println("channel shown: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/teletext-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Starts the launcher activity of the manifest, as a phone's launcher does. */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Leaves the activities started, as a phone does, so that their receivers and loaders end with
     * the test instead of answering the next one's broadcasts and store changes.
     */
    public static void closeStarted() {
        for (ActivityController<? extends Activity> controller : started) {
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    /** Runs each service that was asked for, as Android would; Robolectric only records them. */
    public static void runStartedServices() throws ClassNotFoundException {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildIntentService(
                    Class.forName(service.getComponent().getClassName()).asSubclass(IntentService.class), service)
                    .create().handleIntent();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, while other threads load, until the condition holds or 15 s pass. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Whether every page thumbnail on the screen has an image, its page's or the close icon. */
    public static boolean thumbnailsShown(View screen) {
        List<ImageView> thumbnails = new ArrayList<>();
        collect(screen, thumbnails);
        for (ImageView thumbnail : thumbnails) {
            if (thumbnail.getDrawable() == null) {
                return false;
            }
        }
        return !thumbnails.isEmpty();
    }

    private static void collect(View view, List<ImageView> thumbnails) {
        if (view instanceof ImageView && view.getId() != View.NO_ID
                && "teletextImage".equals(view.getResources().getResourceEntryName(view.getId()))) {
            thumbnails.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), thumbnails);
            }
        }
    }
}
