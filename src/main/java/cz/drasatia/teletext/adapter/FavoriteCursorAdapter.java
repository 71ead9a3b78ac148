/*
 * Loads each favorite row's FavoriteChannelIcon URL into image views with Glide and leaves every
 * other view to SimpleCursorAdapter's default binding.
 */
package cz.drasatia.teletext.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class FavoriteCursorAdapter extends SimpleCursorAdapter implements SimpleCursorAdapter.ViewBinder {
    private Context context;

    public FavoriteCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        setViewBinder(this);
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        // Every ImageView gets the icon whatever the columnIndex is; returning false for other
        // views makes the superclass bind them from the from/to mapping.
        if (view instanceof ImageView) {
            Glide.with(context).load(cursor.getString(cursor.getColumnIndexOrThrow("FavoriteChannelIcon"))).asBitmap().into((ImageView) view);
            return true;
        }
        return false;
    }
}
