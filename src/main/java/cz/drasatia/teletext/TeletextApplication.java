package cz.drasatia.teletext;

import a.a.a.a.c_2;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.a_2;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.h;
import com.squareup.okhttp.OkHttpClient;

import cz.drasatia.teletext.api.ApiClient;

import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;

/**
 * Holds the single API client and its HTTP client, created once in onCreate.
 */
public class TeletextApplication extends Application {
    private ApiClient apiClient;
    private OkHttpClient okHttpClient;
    private h tracker;

    @Override
    public void onCreate() {
        Log.v("TeletextApp", "onCreate");
        // Framework setup runs first; everything after it relies on an initialised Application.
        super.onCreate();
        c_2.a(this, new a_2());
        initApiClient();
        com.google.android.a.a.a.a.c_2.a(getApplicationContext(), getString(R.string.cast_id), null, null).d(9);
    }

    public ApiClient createApiClient() {
        RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.NONE;
        // Each call replaces the stored client, so getOkHttpClient returns the one behind the most
        // recent API client.
        okHttpClient = new OkHttpClient();

        return new RestAdapter.Builder()
                .setEndpoint("https://s3.eu-central-1.amazonaws.com/")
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
        // Null until createApiClient has run, which onCreate does.
        return okHttpClient;
    }

    /**
     * Synchronized so concurrent first calls build only one tracker; later calls return the cached
     * one.
     */
    synchronized public h getTracker() {
        if (tracker == null) {
            tracker = d.a((Context) this).a(R.xml.global_tracker);
        }
        return tracker;
    }
}
