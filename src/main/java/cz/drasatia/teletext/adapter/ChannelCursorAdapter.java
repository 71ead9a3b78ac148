/*
 * Binds channel rows from a cursor to list views in one of two modes. Channel mode loads the
 * channel icon and name, and country mode loads a flag image and a readable country name taken
 * from resource arrays read once in the constructor. The two lookup helpers walk the adapter's
 * cursor to map a country code or a channel id to a row position.
 */
package cz.drasatia.teletext.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import cz.drasatia.teletext.R;
import cz.drasatia.teletext.api.FlagUrls;

import java.util.Arrays;
import java.util.Locale;

public class ChannelCursorAdapter extends SimpleCursorAdapter implements SimpleCursorAdapter.ViewBinder {
    private String[] countryCodes2;
    private String[] countryCodes3;
    private String[] countryNames;
    private Context context;
    // 1 binds channels, 2 binds countries
    private int mode = 1;

    public ChannelCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        Resources res = context.getResources();
        this.countryCodes2 = res.getStringArray(R.array.iso2chars);
        this.countryCodes3 = res.getStringArray(R.array.iso3chars);
        this.countryNames = res.getStringArray(R.array.iso_names);
        this.context = context;
        // The adapter binds itself, so every mapped view passes through setViewValue before
        // SimpleCursorAdapter falls back to its default binding.
        setViewBinder(this);
    }

    /**
     * A new mode affects only later binds; views that are already bound keep their content until
     * they are rebound.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Scans from the first row, comparing ChannelCountry case-insensitively: for rows cz, DE, at
     * and the query "de", it returns 1. It returns -1 when nothing matches or the cursor is empty,
     * and it leaves the shared cursor on the matching row or past the last row.
     */
    public int findPositionByCountry(String country) {
        getCursor().moveToFirst();
        int pos = 0;
        while (!getCursor().isAfterLast()) {
            String ct = getCursor().getString(getCursor().getColumnIndexOrThrow("ChannelCountry"));
            if (ct.equalsIgnoreCase(country)) {
                return pos;
            }
            pos++;
            getCursor().moveToNext();
        }
        return -1;
    }

    /**
     * Uses the same scan as findPositionByCountry, but matches the integer _id column exactly.
     */
    public int findPositionById(int channelId) {
        getCursor().moveToFirst();
        int pos = 0;
        while (!getCursor().isAfterLast()) {
            int cid = getCursor().getInt(getCursor().getColumnIndexOrThrow("_id"));
            if (cid == channelId) {
                return pos;
            }
            pos++;
            getCursor().moveToNext();
        }
        return -1;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Each branch ignores columnIndex and reads its column by name, so every mapped ImageView
        // or TextView gets the same value. Returning false hands other view types to the default
        // binding.
        switch (this.mode) {
            case 1:
                if (view instanceof ImageView) {
                    Glide.with(this.context).load(cursor.getString(cursor.getColumnIndexOrThrow("ChannelIcon"))).asBitmap().into((ImageView) view);
                    return true;
                } else if (view instanceof TextView) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("ChannelName"));
                    ((TextView) view).setText(name);
                    return true;
                }
                break;
            case 2:
                // The code is matched against iso2chars in upper case, and countryNames is read at
                // the same index; a code that is not in the table is shown as it is.
                String country2 = cursor.getString(cursor.getColumnIndexOrThrow("ChannelCountry"));
                if (view instanceof ImageView) {
                    Glide.with(this.context).load(FlagUrls.flagUrl(country2)).asBitmap().into((ImageView) view);
                    return true;
                } else if (view instanceof TextView) {
                    int index = Arrays.asList(this.countryCodes2).indexOf(country2.toUpperCase(Locale.US));
                    ((TextView) view).setText(index >= 0 ? this.countryNames[index] : country2);
                    return true;
                }
                break;
        }
        return false;
    }
}
