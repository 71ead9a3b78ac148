/*
 * Downloads the channel configuration on a background worker thread and, when its revision differs
 * from the stored one or the local channel table is empty, replaces every stored channel with the
 * downloaded list. start queues an intent with the sync action; onHandleIntent runs performSync
 * only for that action. The delete and the bulk save run inside the provider's batch mode, so
 * observers are told of the change after both have finished. A local broadcast carrying a success
 * flag is sent only when the channel table was rewritten.
 */
package cz.drasatia.teletext.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import cz.drasatia.teletext.TeletextApplication;
import cz.drasatia.teletext.data.AppPreferences;
import cz.drasatia.teletext.data.ChannelsConfigResponse;
import cz.drasatia.teletext.provider.TeletextContentProvider;
import cz.drasatia.teletext.provider.TeletextDataStore;

import retrofit.RetrofitError;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class SyncService extends IntentService
{
    public static final String INTENT_EXTRA_NAME_SYNC_SUCCESS = "key-sync-success";
    private static final String ACTION_SYNC = "cz.drasatia.teletext.service.action.Sync";

    public static void start(Context context)
    {
        Intent intent = new Intent(context, SyncService.class);
        intent.setAction(ACTION_SYNC);
        // IntentService handles queued intents one at a time, so two start calls run two syncs one
        // after the other, not concurrently.
        context.startService(intent);
    }

    public SyncService()
    {
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_SYNC.equals(action))
            {
                performSync();
            }
        }
    }

    private void performSync()
    {
        final Intent finishIntent = new Intent(ACTION_SYNC);

        ChannelsConfigResponse channels = null;

        try
        {
            // A network or parsing failure from the API client surfaces as RetrofitError; it is
            // logged and channels stays null, so nothing is written and no broadcast is sent.
            channels = ((TeletextApplication) getApplication()).getApiClient().getAllChannels();
        } catch (RetrofitError e)
        {
            Log.e("SyncService", "error:" + e.toString());
        }

        boolean result = false;
        boolean sendEvent = false;

        if (null != channels)
        {
            Log.i("SyncService", "number of items:" + channels.channels.size());
            // The success flag is true only when the download returned at least one channel, even
            // if the revision is unchanged.
            result = channels.channels.size() > 0;
            // check if the channels config revision is changed
            if (channels.revision != AppPreferences.getInstance(this).getChannelsConfigRevision()
                    || TeletextDataStore.getChannelCount(this) == 0)
            {
                // Batch mode queues the notifications from the delete and the bulk insert; both
                // are for the channel URI, so setBatchMode(false) sends one notification after the
                // table is full again.
                TeletextContentProvider.setBatchMode(this, true);
                TeletextDataStore.deleteAllChannels(this);
                TeletextDataStore.saveChannels(channels.channels, this);
                TeletextContentProvider.setBatchMode(this, false);
                // The new revision is saved only after the channels are written, so if the write
                // throws, the next sync still sees a different revision and tries again.
                AppPreferences.getInstance(this).setChannelsConfigRevision(channels.revision);
                sendEvent = true;
            } else
            {
                Log.i("SyncService", "success but no need to update");
            }
        }

        if (sendEvent)
        {
            // The broadcast uses the same action string as the sync request; when the table was
            // rewritten from an empty list, the extra is false.
            finishIntent.putExtra(INTENT_EXTRA_NAME_SYNC_SUCCESS, result);

            // notify listeners the sync request has been processed
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(finishIntent);
        }
    }
}
