/*
 * Lists saved favorites, most recently updated first, from the content provider through one
 * loader. It reports the picked favorite's channel id and page to the host activity. The adapter
 * is created from the first load result and kept for later results and for recreated views. The
 * host activity must implement OnFavoriteSelectedListener.
 */
package cz.drasatia.teletext.fragment;

import android.app.Activity;
import android.database.Cursor;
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
import android.widget.ListView;

import cz.drasatia.teletext.R;
import cz.drasatia.teletext.adapter.FavoriteCursorAdapter;
import cz.drasatia.teletext.provider.TeletextContentProvider;

public class FavoriteSelectionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

    private static final String TAG = "FavSelectionFragment";

    /** loader id for the favorites list */
    private static final int LOAD_FAVORITES = 1;

    private FavoriteCursorAdapter adapter;
    private FavoriteSelectionFragment.OnFavoriteSelectedListener callbacks;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //ensure cursors loaded
        loadFavorites();
    }

    private void loadFavorites() {
        // initLoader reuses a loader that already exists with this id and delivers its last data
        // again, instead of starting a new query.
        getLoaderManager().initLoader(LOAD_FAVORITES, null, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_fav_selection, container, false);
        listView = (ListView) rootView.findViewById(R.id.drawerListView);
        listView.setOnItemClickListener(this);
        // A view made anew for a fragment that kept its adapter gets that adapter back.
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Moves the adapter's cursor to the clicked row; only the channel id and page are taken
        // from it.
        FavoriteCursorAdapter adapter = (FavoriteCursorAdapter) parent.getAdapter();
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        int channelId = cursor.getInt(cursor.getColumnIndexOrThrow("FavoriteChannelId"));
        int page = cursor.getInt(cursor.getColumnIndexOrThrow("FavoritePage"));
        // Nothing is reported while no activity is attached.
        if (callbacks != null) {
            callbacks.onFavoriteSelected(channelId, page);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnFavoriteSelectedListener, or attaching fails with
            // a ClassCastException.
            callbacks = (FavoriteSelectionFragment.OnFavoriteSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOAD_FAVORITES:
                // All favorites, with no filter, ordered by UpdateTime descending so the latest
                // update comes first.
                return new CursorLoader(getActivity(), TeletextContentProvider.FAVORITE_URI, null, null, null, "UpdateTime DESC");
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOAD_FAVORITES:
                // The adapter is made and attached to listView when the first data arrives. Later
                // data replaces the cursor inside the same adapter.
                if (adapter == null) {
                    adapter = new FavoriteCursorAdapter(getActivity(), R.layout.simple_item_list_1,
                            data, new String[] { "FavoriteChannelIcon", "FavoriteName" },
                            new int[] { R.id.imageIcon, android.R.id.text1 }, 0);
                    listView.setAdapter(adapter);
                } else {
                    adapter.swapCursor(data);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Implemented by the host activity to open a page on a channel.
     */
    public interface OnFavoriteSelectedListener {
        public void onFavoriteSelected(int channelId, int page);
    }
}
