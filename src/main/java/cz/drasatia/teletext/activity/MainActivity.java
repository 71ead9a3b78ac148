/*
 * Hosts the teletext browser: a channel list in the start-edge drawer, a drawer at the end edge
 * toggled by the bookmarks action, and a content frame holding a ChannelContentFragment for the
 * current channel. On a fresh start it launches SyncService and restores a channel: first the
 * saved one, then a random channel of the device's country, then any channel. While the activity
 * is resumed, a local sync broadcast retries that restore if the frame is still empty. Each
 * channel change replaces the content fragment and saves the channel id for the next start.
 * Favorites, page jumps and card clicks convert 100-based page numbers to indices or open
 * DetailActivity with the channel and page number.
 */
package cz.drasatia.teletext.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.libraries.cast.companionlibrary.cast.BaseCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import cz.drasatia.teletext.R;
import cz.drasatia.teletext.TeletextApplication;
import cz.drasatia.teletext.adapter.ChannelRecyclerAdapter;
import cz.drasatia.teletext.data.AppPreferences;
import cz.drasatia.teletext.data.ChannelDataItem;
import cz.drasatia.teletext.fragment.ChannelContentFragment;
import cz.drasatia.teletext.fragment.ChannelSelectionFragment;
import cz.drasatia.teletext.fragment.FavoriteSelectionFragment;
import cz.drasatia.teletext.fragment.dialog.PageJumpDialogFragment;
import cz.drasatia.teletext.provider.TeletextDataStore;
import cz.drasatia.teletext.service.SyncService;

import java.util.Arrays;
import java.util.Locale;

/**
 * Root activity of the application.
 */
public class MainActivity extends AppCompatActivity implements ChannelRecyclerAdapter.ItemClickListener, ChannelSelectionFragment.OnChannelSelectedListener,
        FavoriteSelectionFragment.OnFavoriteSelectedListener, ChannelContentFragment.ContentFragmentActiveSync, PageJumpDialogFragment.PageJumpListener {

    /**
     * Shared cast manager instance. onResume increments its UI counter and onPause decrements it,
     * so the two calls must stay paired.
     */
    private VideoCastManager castManager;

    private DrawerLayout drawerLayout;
    /**
     * Looked up in onCreate from the left_drawer container. restoreChannel and onFavoriteSelected
     * call it without a null check; only onContentActive guards against null.
     */
    private ChannelSelectionFragment channelFragment;
    private CharSequence title;

    /**
     * The receiver is registered with this filter only between onResume and onPause, so a sync
     * result broadcast while the activity is paused is never delivered here.
     */
    private IntentFilter syncFilter = new IntentFilter("cz.drasatia.teletext.service.action.Sync");
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing success extra counts as failure. On success the channel restore runs
            // again when no channel is shown yet, which is when the store was still empty at
            // start-up; a shown channel is not replaced by a copy of itself.
            boolean success = intent.getBooleanExtra("key-sync-success", false);
            if (success) {
                if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
                    restoreChannel();
                }
            } else {
                Toast.makeText(MainActivity.this, R.string.sync_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView, otherwise the
        // inflated views would not pick it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        castManager = VideoCastManager.getInstance();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        // Must run before setupNavigationDrawer, which relies on getSupportActionBar returning
        // this toolbar's action bar rather than null.
        setSupportActionBar(toolbar);

        // Read right after setContentView, so the channel list fragment has to be available in
        // left_drawer at this point.
        channelFragment = (ChannelSelectionFragment) getSupportFragmentManager().findFragmentById(R.id.left_drawer);
        title = getTitle();

        setupNavigationDrawer();

        // Only on first creation: after a configuration change the fragment manager restores the
        // content fragment and the sync is not started again.
        if (savedInstanceState == null) {
            SyncService.start(this);
            if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
                restoreChannel();
            }
        }

        // Runs on every creation, including recreations, unlike the sync start above.
        BaseCastManager.checkGooglePlayServices(this);
    }



    /**
     * Picks a channel to show and routes it through onChannelSelected, which also saves it as the
     * current channel. The saved id is tried first. Failing that, the device locale's three-letter
     * country code is looked up in iso3chars, and the entry at the same index in iso2chars is used
     * for a country query. For example, a match at index 5 uses iso2chars[5], so the two arrays
     * must stay parallel. If nothing matches, any random channel is used; with no channels stored
     * yet, nothing is shown until a sync succeeds.
     */
    private void restoreChannel() {
        ChannelDataItem currentChannel=null;
        int channelId = AppPreferences.getInstance(this).getChannelId();
        // An id of 0 or below is treated as no saved channel.
        if (channelId > 0) {
            currentChannel = TeletextDataStore.getChannelById(this, channelId);
        }
        if (currentChannel==null) {
            //fall back to a channel in the user's country, then to any channel
            if (TeletextDataStore.getChannelCount(this) > 0) {
                String currentIso3 = Locale.getDefault().getISO3Country();
                Log.v("MainActivity", "current country settings: " + currentIso3);
                String[] iso3Table = getResources().getStringArray(R.array.iso3chars);
                int index = Arrays.asList(iso3Table).indexOf(currentIso3);
                if (index >= 0) {
                    String[] iso2Table = getResources().getStringArray(R.array.iso2chars);
                    currentChannel = TeletextDataStore.getRandomChannelByCountry(this, iso2Table[index]);
                }
                // Also covers the case where the country is known but has no channels.
                if (currentChannel == null) {
                    currentChannel = TeletextDataStore.getRandomChannel(this);
                }
            } else {
                Log.w("MainActivity", "cannot get default channel, definitions missing");
            }
        }
        if (currentChannel != null) {
            // When the frame is empty, onChannelSelected adds no back stack entry, so Back from
            // this first channel does not return to an empty frame.
            onChannelSelected(currentChannel);
            channelFragment.selectCurrentChannel(currentChannel);
        } else {
            Log.e("MainActivity", "couldn't restore channel this time");
        }
    }

    /**
     * Turns the action bar's home button into the menu icon that toggles the start drawer in
     * onOptionsItemSelected, and shows the logo instead of the title text.
     */
    private void setupNavigationDrawer() {
        Log.v("MainActivity", "setupNavigationDrawer");
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_navigation_menu);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setLogo(R.drawable.teletextlogo);
        actionBar.setDisplayUseLogoEnabled(true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Places the cast route button in the menu slot with this id; the main menu must contain
        // that item.
        castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both drawer actions toggle their drawer and consume the event. Any other item falls
        // through to the default handling.
        switch (id) {
            case R.id.action_bookmarks:
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    drawerLayout.closeDrawer(Gravity.END);
                } else {
                    drawerLayout.openDrawer(Gravity.END);
                }
                return true;
            case android.R.id.home:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows the channel from its first page. The content fragment is swapped for a new one, and
     * the channel id is persisted for restoreChannel.
     */
    @Override
    public void onChannelSelected(ChannelDataItem channel) {
        Log.i("MainActivity", "selected:" + channel.toString());
        drawerLayout.closeDrawer(Gravity.START);
        ChannelContentFragment fragment = ChannelContentFragment.newInstance(channel);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment);
        //if appropriate, add back stack
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        AppPreferences.getInstance(this).setChannelId(channel.id);
    }

    /**
     * Same swap as onChannelSelected, but the fragment starts at a zero-based page index. It also
     * sends an analytics event with the channel's country as action and its name as label.
     */
    public void openChannel(ChannelDataItem channel, int pageIndex) {
        Log.i("MainActivity", "selected:" + channel.toString());
        drawerLayout.closeDrawer(Gravity.START);
        ChannelContentFragment fragment = ChannelContentFragment.newInstanceAtPage(channel, pageIndex);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment);
        //if appropriate, add back stack
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
        AppPreferences.getInstance(this).setChannelId(channel.id);
        //analytics
        TeletextApplication app = (TeletextApplication) getApplication();
        app.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.analytics_select_channel))
                .setAction(channel.country)
                .setLabel(channel.name)
                .build());
    }

    /**
     * Shows a favorite page. If the content frame already holds the same channel, it just scrolls
     * there. Otherwise it loads the channel and opens it at that page, highlighting it in the
     * list. In both cases DetailActivity is then opened for the page. Page 150 becomes index 50,
     * since indices count from page 100.
     */
    @Override
    public void onFavoriteSelected(int channelId, int pageNum) {
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        }
        boolean createContent = true;
        ChannelDataItem currentChannel = null;
        //reuse the current content fragment if it already shows the channel
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // instanceof is false for null, so this also covers an empty frame.
        if (contentFragment != null && contentFragment instanceof ChannelContentFragment) {
            ChannelContentFragment content = (ChannelContentFragment) contentFragment;
            currentChannel = content.getChannel();
            if (currentChannel != null) {
                if (currentChannel.id == channelId) {
                    createContent = false;
                }
                if (!createContent) {
                    int pageIndex = pageNum - 100;
                    content.scrollToPage(pageIndex, false);
                }
            }
        }
        if (createContent) {
            //only pull the channel data now
            currentChannel = TeletextDataStore.getChannelById(this, channelId);
            // An unknown id opens nothing, and currentChannel stays null, so no detail screen is
            // launched either.
            if (currentChannel != null) {
                int index = pageNum - 100;
                openChannel(currentChannel, index);
                channelFragment.selectCurrentChannel(currentChannel);
            }
        }
        if (currentChannel!=null) {
            launchDetail(null, currentChannel, pageNum);
        }

    }

    private void launchDetail(View origin, ChannelDataItem channel, int pageNum) {
        startDetailActivity(origin, channel, pageNum);
    }

    /**
     * With an origin card, its teletextImage thumbnail becomes a shared element named "target" for
     * the transition into DetailActivity. Without one, a plain start is used. Both paths pass the
     * channel and the 100-based page number under the same extra keys.
     */
    private void startDetailActivity(View origin, ChannelDataItem channel, int pageNum) {
        if (origin != null) {
            // The clicked view must be a ViewGroup that contains the teletextImage view.
            ViewGroup card = (ViewGroup) origin;
            ImageView thumbnail = (ImageView) card.findViewById(R.id.teletextImage);
            // Transition names exist only from Lollipop, and the options bundle overload of
            // startActivity only from Jelly Bean, hence the two separate version checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                thumbnail.setTransitionName("target");
            }
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(MainActivity.this,
                    thumbnail,
                    "target");
            Intent intent = new Intent(MainActivity.this, DetailActivity.class);
            intent.putExtra("key-channel", channel);
            intent.putExtra("key-page", pageNum);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                startActivity(intent, options.toBundle());
            } else {
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(MainActivity.this, DetailActivity.class);
            intent.putExtra("key-channel", channel);
            intent.putExtra("key-page", pageNum);
            startActivity(intent);
        }
    }

    /**
     * Result of the page jump dialog. num is a 100-based page number, so 101 scrolls to index 1.
     * Nothing happens if the frame holds no channel content.
     */
    @Override
    public void onPageSelected(int num) {
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (contentFragment != null && contentFragment instanceof ChannelContentFragment) {
            ChannelContentFragment content = (ChannelContentFragment) contentFragment;
            int pageIndex = num - 100;
            content.scrollToPage(pageIndex, false);
        }
    }

    @Override
    public void onInvalidPage() {
        Toast.makeText(this, R.string.jumpError, Toast.LENGTH_SHORT).show();
        Fragment contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (contentFragment != null && contentFragment instanceof ChannelContentFragment) {
            ChannelContentFragment content = (ChannelContentFragment) contentFragment;
            content.openPageJump();
        }
    }

    @Override
    public void onItemClick(View v, ChannelDataItem dataItem, int num) {
        launchDetail(v, dataItem, num);
    }

    @Override
    public void onItemLongClick(View v, ChannelDataItem dataItem, int pagePos) {
        Toast.makeText(this, String.valueOf(pagePos), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, syncFilter);
        castManager.incrementUiCounter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        castManager.decrementUiCounter();

    }

    @Override
    public void onContentActive(ChannelDataItem dataItem) {
        if (channelFragment != null) {
            channelFragment.selectCurrentChannel(dataItem);
        }
    }
}
