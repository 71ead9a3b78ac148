package cz.drasatia.teletext.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.m;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.g_2;

/**
 * Binds only image views, loading the icon from FavoriteChannelIcon; every other view gets false.
 */
public class FavoriteCursorAdapter extends m implements m.b_2 {
    private Context context;

    public FavoriteCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        context.getResources();
        this.context = context;
        a(this);
    }

    @Override
    public boolean a(View view, Cursor cursor, int columnIndex) {
        if (view instanceof ImageView) {
            g_2.b(context).a(cursor.getString(cursor.getColumnIndexOrThrow("FavoriteChannelIcon"))).h().a((ImageView) view);
            return true;
        }
        return false;
    }
}
