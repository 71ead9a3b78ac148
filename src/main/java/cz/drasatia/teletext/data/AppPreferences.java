/*
 * Stores a handful of integer settings in one private SharedPreferences file: the day shown, a
 * pictures-shown counter, the row count, the selected channel id and the channel config revision.
 * The file name and every key come from string resources. getInstance hands out one shared
 * instance, built with the first context it receives. Each setter writes through commitKeyValue,
 * which commits synchronously under the class-wide lock sLock. Getters read straight from
 * mPreferences and fall back to a fixed default.
 */
package cz.drasatia.teletext.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cz.drasatia.teletext.R;

public class AppPreferences {

    private static final String TAG = "AppPreferences";
    private Context mContext;
    /** singleton instance */
    private static AppPreferences sInstance = null;
    private static final Object sLock = new Object();
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mPreferencesEditor;

    public AppPreferences(Context context) {
        mContext = context;
        init();
    }

    /**
     * The lock makes sure only one instance is created, even with concurrent callers. Later calls
     * ignore their context argument and return the instance built with the first one.
     */
    public static AppPreferences getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new AppPreferences(context);
            }
            return sInstance;
        }
    }

    /**
     * MODE_PRIVATE keeps the file readable only by this app.
     */
    private void init() {
        mPreferences = mContext.getSharedPreferences(getString(R.string.pref_name),
                Context.MODE_PRIVATE);
    }

    public void setDayShown(int dayShown) {
        commitKeyValue(getString(R.string.pref_key_day_shown), dayShown);
    }

    public int getDayShown() {
        return mPreferences.getInt(getString(R.string.pref_key_day_shown), 0);
    }

    public void setPicsShown(int picsShown) {
        commitKeyValue(getString(R.string.pref_key_pics_shown), picsShown);
    }

    /**
     * This is a read followed by a write. Starting from the default 1, the first call stores 2.
     */
    public void addPicsShown() {
        setPicsShown(getPicsShown() + 1);
    }

    public int getPicsShown() {
        // Returns 1, not 0, when nothing has been stored under the key yet.
        return mPreferences.getInt(getString(R.string.pref_key_pics_shown), 1);
    }

    public int getRowCount() {
        return mPreferences.getInt(getString(R.string.pref_key_row_count), Constants.DEFAULT_ROW_COUNT);
    }

    public void setRowCount(int rowCount) {
        // A zero row count becomes DEFAULT_ROW_COUNT (3) before it is stored. Any other value,
        // including one outside MIN_ROWS..MAX_ROWS, is stored as given.
        if (rowCount == 0) {
            rowCount = Constants.DEFAULT_ROW_COUNT;
        }
        commitKeyValue(getString(R.string.pref_key_row_count), rowCount);
    }

    public int getChannelId() {
        return mPreferences.getInt(getString(R.string.pref_key_channel_id), 0);
    }

    public void setChannelId(int channelId) {
        commitKeyValue(getString(R.string.pref_key_channel_id), channelId);
    }

    public int getChannelsConfigRevision() {
        // Returns 0 when no revision has been stored under the key.
        int channelsConfigRevision = mPreferences.getInt(getString(R.string.pref_key_config_revision), 0);
        Log.i(TAG, "getChannelsConfigRevision:" + channelsConfigRevision);
        return channelsConfigRevision;
    }

    public void setChannelsConfigRevision(int configRevision) {
        commitKeyValue(getString(R.string.pref_key_config_revision), configRevision);
    }

    /**
     * Keys are looked up from resources again on every call, so getters and setters stay tied to
     * the same resource ids.
     */
    private String getString(int stringResId) {
        return mContext.getString(stringResId);
    }

    /**
     * Every overload follows the same steps: take a fresh editor, put one value, then commit(),
     * which writes synchronously. The shared lock keeps writes, and reuse of the
     * mPreferencesEditor field, from interleaving.
     */
    public void commitKeyValue(String key, String value) {
        synchronized (sLock) {
            mPreferencesEditor = mPreferences.edit();
            mPreferencesEditor.putString(key, value);
            mPreferencesEditor.commit();
        }
    }

    public void commitKeyValue(String key, boolean value) {
        synchronized (sLock) {
            mPreferencesEditor = mPreferences.edit();
            mPreferencesEditor.putBoolean(key, value);
            mPreferencesEditor.commit();
        }
    }

    public void commitKeyValue(String key, int value) {
        synchronized (sLock) {
            mPreferencesEditor = mPreferences.edit();
            mPreferencesEditor.putInt(key, value);
            mPreferencesEditor.commit();
        }
    }

    public void commitKeyValue(String key, long value) {
        synchronized (sLock) {
            mPreferencesEditor = mPreferences.edit();
            mPreferencesEditor.putLong(key, value);
            mPreferencesEditor.commit();
        }
    }

    public void commitKeyValue(String key, float value) {
        synchronized (sLock) {
            mPreferencesEditor = mPreferences.edit();
            mPreferencesEditor.putFloat(key, value);
            mPreferencesEditor.commit();
        }
    }
}
