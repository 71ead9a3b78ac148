/*
 * Sets up app-wide services when the process starts: crash reporting, a Retrofit API client that
 * talks to the teletext server over OkHttp, and the cast manager. The API client and its OkHttp
 * client are created together and exposed through getters. The analytics tracker is built lazily
 * the first time it is requested.
 */
package cz.drasatia.teletext;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.squareup.okhttp.OkHttpClient;

import cz.drasatia.teletext.api.ApiClient;
import cz.drasatia.teletext.data.Constants;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;

public class TeletextApplication extends Application {
    private ApiClient apiClient;
    private OkHttpClient okHttpClient;
    private Tracker tracker;

    @Override
    public void onCreate() {
        Log.v("TeletextApp", "onCreate");
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        initApiClient();
        VideoCastManager.initialize(getApplicationContext(), getString(R.string.cast_id), null, null).enableFeatures(9);
    }

    /**
     * Each call builds a fresh OkHttpClient and overwrites the okHttpClient field, so
     * getOkHttpClient returns the client behind the most recent API client, or null before the
     * first call.
     */
    public ApiClient createApiClient() {
        okHttpClient = new OkHttpClient();

        return new RestAdapter.Builder()
                .setEndpoint(Constants.TELETEXT_SERVER)
                .setLog(new AndroidLog("Retrofit Teletext adapter"))
                .setClient(new OkClient(okHttpClient))
                .build()
                .create(ApiClient.class);
    }

    public void initApiClient() {
        apiClient = createApiClient();
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    /**
     * Synchronized so that concurrent first calls build only one tracker; later calls return the
     * cached instance.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
}
