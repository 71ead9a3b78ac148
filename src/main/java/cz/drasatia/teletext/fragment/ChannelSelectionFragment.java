/*
 * Shows a two-level picker in one ListView. First comes a list of countries; after one is picked,
 * the list shows that country's channels. A header shows the country name and flag, or a prompt
 * when countries are listed. Cursors come from the content provider through two loaders whose ids
 * double as the mode values. On create and in selectCurrentChannel the countries load runs first
 * and, in channel mode, starts the channels load when it finishes. selectItem remembers the
 * checked row of each list and touches the view only for the list being shown. A picked channel
 * goes to the host activity through OnChannelSelectedListener.
 */
package cz.drasatia.teletext.fragment;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import cz.drasatia.teletext.R;
import cz.drasatia.teletext.adapter.ChannelCursorAdapter;
import cz.drasatia.teletext.api.FlagUrls;
import cz.drasatia.teletext.data.ChannelDataItem;
import cz.drasatia.teletext.provider.TeletextContentProvider;

import java.util.Arrays;
import java.util.Locale;

public class ChannelSelectionFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Bundle keys for the state written in onSaveInstanceState.
     */
    private static final String SELECTED_POSITION = "selected_navigation_drawer_channel_position";
    private static final String SELECTED_COUNTRY_POSITION = "selected_navigation_drawer_country_position";
    private static final String SELECTION_MODE = "current_mode";
    private static final String SELECTED_COUNTRY = "current_country";
    private static final String TAG = "DrawerFragment";

    /** loader id and list mode for the channels of the selected country */
    private static final int LOAD_CHANNELS = 1;
    /** loader id and list mode for the country list */
    private static final int LOAD_COUNTRIES = 2;

    private ChannelCursorAdapter channelAdapter;
    private ChannelCursorAdapter countryAdapter;
    private OnChannelSelectedListener callbacks;
    private ListView listView;
    /**
     * The checked row of each list, kept while the other list is shown so that switching back
     * restores it.
     */
    private int channelPosition = 0;
    private int countryPosition = 0;
    /**
     * Which list is shown. It starts on countries.
     */
    private int mode = LOAD_COUNTRIES;
    /**
     * The country whose channels are queried. It stays "CZ" until a country is picked, restored
     * from saved state, or set by selectCurrentChannel.
     */
    private String country = "CZ";
    /**
     * Set only by selectCurrentChannel. After each load, its id and country pick the rows to
     * check.
     */
    private ChannelDataItem selectedChannel = null;
    private TextView titleView;
    private ImageView flagView;

    public ChannelSelectionFragment() {
        // Not retained: after a configuration change the fragment is rebuilt, and its selection
        // comes back only through the saved bundle.
        setRetainInstance(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri path = null;
        String where = null;
        String[] whereArgs = null;
        // The channels query binds country as a selection argument, while the countries query has
        // no filter. Both are sorted by _id, and an unknown id gives no loader.
        switch (id) {
            case LOAD_CHANNELS:
                path = TeletextContentProvider.CHANNEL_URI;
                where = "ChannelCountry = ?";
                whereArgs = new String[] { country };
                break;
            case LOAD_COUNTRIES:
                path = TeletextContentProvider.CHANNEL_COUNTRY_URI;
                break;
        }
        if (path != null) {
            return new CursorLoader(getActivity(), path, null, where, whereArgs, "_id");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOAD_CHANNELS:
                // The first result builds the adapter, showing icon and name; later results swap
                // the cursor into the same adapter.
                if (channelAdapter == null) {
                    channelAdapter = new ChannelCursorAdapter(getActivity(), R.layout.simple_item_list_1,
                            data, new String[] { "ChannelIcon", "ChannelName" },
                            new int[] { R.id.imageIcon, android.R.id.text1 }, 0);
                    channelAdapter.setMode(LOAD_CHANNELS);
                }
                else {
                    channelAdapter.setMode(LOAD_CHANNELS);
                    channelAdapter.swapCursor(data);
                }
                // When a current channel is set, the position of its id replaces the remembered
                // channel row.
                if (selectedChannel != null) {
                    channelPosition = channelAdapter.findPositionById(selectedChannel.id);
                }
                // force is true so that, when channels are shown, the list gets this adapter and
                // scrolls to the row.
                selectItem(LOAD_CHANNELS, channelPosition, true);
                break;
            case LOAD_COUNTRIES:
                if (countryAdapter == null) {
                    countryAdapter = new ChannelCursorAdapter(getActivity(), R.layout.simple_item_list_1,
                            data, new String[] { "ChannelIcon", "ChannelCountry" },
                            new int[] { R.id.imageIcon, android.R.id.text1 }, 0);
                    countryAdapter.setMode(LOAD_COUNTRIES);
                }
                else {
                    countryAdapter.setMode(LOAD_COUNTRIES);
                    countryAdapter.swapCursor(data);
                }
                if (selectedChannel != null) {
                    countryPosition = countryAdapter.findPositionByCountry(selectedChannel.country);
                }
                selectItem(LOAD_COUNTRIES, countryPosition, true);
                // Chains the channel load after the countries. For example, selectCurrentChannel
                // sets mode to channels, then the countries result restarts the channels loader,
                // and that result checks the channel by id.
                if (mode == LOAD_CHANNELS) {
                    getLoaderManager().restartLoader(LOAD_CHANNELS, null, this);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Restores the fields written in onSaveInstanceState; the keys on both sides must match.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt(SELECTION_MODE);
            country = savedInstanceState.getString(SELECTED_COUNTRY);
            channelPosition = savedInstanceState.getInt(SELECTED_POSITION);
            countryPosition = savedInstanceState.getInt(SELECTED_COUNTRY_POSITION);
        }

        //ensure cursors loaded
        loadCountries();
    }

    private void loadCountries() {
        // restartLoader drops any earlier result and queries again, so a changed country or
        // selection is picked up.
        getLoaderManager().restartLoader(LOAD_COUNTRIES, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_channel_selection, container, false);
        listView = (ListView) rootView.findViewById(R.id.drawerListView);
        listView.setOnItemClickListener(this);
        View itemSelection = rootView.findViewById(R.id.itemSelection);
        // Clicks on the header row toggle between the two lists through onClick.
        itemSelection.setOnClickListener(this);
        titleView = (TextView) rootView.findViewById(R.id.channelSelectionTextView);
        flagView = (ImageView) rootView.findViewById(R.id.headerImage);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChannelCursorAdapter adapter = (ChannelCursorAdapter) parent.getAdapter();
        Cursor cursor = adapter.getCursor();
        // The list rows come from this cursor in order, so the clicked position is also the cursor
        // row.
        cursor.moveToPosition(position);
        // Picking a country stores it, checks its row and reloads the channels. setMode without
        // force updates the header but keeps the country adapter until the channel load finishes
        // and sets the channel adapter with force.
        if (mode == LOAD_COUNTRIES) {
            country = cursor.getString(cursor.getColumnIndexOrThrow("ChannelCountry"));
            Log.i(TAG, "selected country:" + country);
            selectItem(mode, position, false);

            getLoaderManager().restartLoader(LOAD_CHANNELS, null, this);
            setMode(LOAD_CHANNELS, false);
        }
        else {
            Log.i(TAG, "selected channel:" + cursor.getString(cursor.getColumnIndexOrThrow("ChannelName")));
            // Channel picks are checked and reported only while an activity is attached.
            if (callbacks != null) {
                // Built from the clicked row. fromCursor would read the first row instead.
                ChannelDataItem channelDataItem = new ChannelDataItem(
                        cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("ChannelType")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelName")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelCountry")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelIcon")),
                        cursor.getString(cursor.getColumnIndexOrThrow("ChannelUrlTemplate"))
                );
                selectItem(mode, position, false);
                callbacks.onChannelSelected(channelDataItem);
            }
        }
    }

    private void updateHeader(int mode) {
        switch (mode) {
            case LOAD_CHANNELS:
                // iso2chars and iso_names are parallel arrays. country is looked up in upper case;
                // one that is not in iso2chars is shown as it is.
                int index = Arrays.asList(getResources().getStringArray(R.array.iso2chars)).indexOf(country.toUpperCase(Locale.US));
                String countryName = index >= 0 ? getResources().getStringArray(R.array.iso_names)[index] : country;
                // The flag URL comes from FlagUrls, and Glide loads it into flagView
                // asynchronously.
                String flagUrl = FlagUrls.flagUrl(country);
                titleView.setText(countryName);
                Glide.with(this).load(flagUrl).into(flagView);
                break;
            case LOAD_COUNTRIES:
                titleView.setText(R.string.choose_country);
                // In country mode the header shows no flag.
                flagView.setImageDrawable(null);
                break;
        }
    }

    /**
     * Records the position for the given list even when that list is hidden; for example,
     * selectItem(LOAD_COUNTRIES, 4, true) in channel mode only sets countryPosition to 4. When the
     * list is shown, it updates the header and checked row, and with force it also sets the
     * adapter and scrolls to the row.
     */
    private void selectItem(int mode, int position, boolean force) {
        Log.i(TAG, "setItemChecked:" + mode + " position:" + position);
        switch (mode) {
            case LOAD_CHANNELS:
                channelPosition = position;
                break;
            case LOAD_COUNTRIES:
                countryPosition = position;
                break;
        }
        if (mode == this.mode) {
            if (force) {
                listView.setAdapter((mode == LOAD_CHANNELS) ? channelAdapter : countryAdapter);
            }
            updateHeader(mode);
            if (listView != null && listView.getAdapter() != null) {
                listView.setItemChecked(position, true);
            }
            if (force) {
                listView.setSelection(position);
            }
        }
    }

    /**
     * Switches the shown list and re-applies that list's remembered row. Without force the adapter
     * already in the list stays.
     */
    private void setMode(int mode, boolean force) {
        this.mode = mode;
        switch (mode) {
            case LOAD_CHANNELS:
                selectItem(mode, channelPosition, force);
                break;
            case LOAD_COUNTRIES:
                selectItem(mode, countryPosition, force);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnChannelSelectedListener, or attaching fails with
            // a ClassCastException.
            callbacks = (OnChannelSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a click after detaching reports nothing.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_POSITION, channelPosition);
        outState.putInt(SELECTED_COUNTRY_POSITION, countryPosition);
        outState.putInt(SELECTION_MODE, mode);
        outState.putString(SELECTED_COUNTRY, country);
    }

    /**
     * Implemented by the host activity to receive the channel built from a clicked row.
     */
    public interface OnChannelSelectedListener {
        public void onChannelSelected(ChannelDataItem channel);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.itemSelection) {
            // Toggles to the other list with force, so the adapter changes at once.
            setMode(mode == LOAD_CHANNELS ? LOAD_COUNTRIES : LOAD_CHANNELS, true);
        }
    }

    /**
     * channel must not be null. The state set here takes effect through the load chain in
     * onLoadFinished, not immediately.
     */
    public void selectCurrentChannel(ChannelDataItem channel) {
        Log.i(TAG, "selectCurrentChannel:" + channel.toString());
        selectedChannel = channel;
        country = channel.country;
        mode = LOAD_CHANNELS;
        loadCountries();
    }
}
