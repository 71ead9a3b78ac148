/*
 * Holds one channel record: id, type, name, country, icon and URL template. It can be passed
 * between Android components as a Parcelable, or built from a channel cursor. writeToParcel and
 * the private Parcel constructor must handle the fields in the same order, ints first and then the
 * four strings.
 */
package cz.drasatia.teletext.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class ChannelDataItem implements Parcelable {
    public int id;
    public int type;
    public String name;
    public String country;
    public String icon;
    public String urlTemplate;

    public ChannelDataItem(int id, int type, String name, String country, String icon, String urlTemplate) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.country = country;
        this.icon = icon;
        this.urlTemplate = urlTemplate;
    }

    @Override
    public String toString() {
        // For example, id 5, name News and type 1 give "5:News:1".
        return id + ":" + name + ":" + type;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(country);
        dest.writeString(icon);
        dest.writeString(urlTemplate);
    }

    /**
     * Reads back in exactly the order writeToParcel wrote. Changing one side without the other
     * mixes up the fields.
     */
    private ChannelDataItem(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        name = in.readString();
        country = in.readString();
        icon = in.readString();
        urlTemplate = in.readString();
    }

    /**
     * Android looks up this exact static field name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ChannelDataItem> CREATOR = new Parcelable.Creator<ChannelDataItem>() {
        public ChannelDataItem createFromParcel(Parcel in) {
            return new ChannelDataItem(in);
        }

        public ChannelDataItem[] newArray(int size) {
            return new ChannelDataItem[size];
        }
    };

    /**
     * Leaves the ints at 0 and the strings null.
     */
    public ChannelDataItem() {
    }

    /**
     * Returns null for a null or empty cursor. Otherwise it always reads the first row, wherever
     * the cursor was positioned, and getColumnIndexOrThrow throws if a named column is missing.
     */
    public static ChannelDataItem fromCursor(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        return new ChannelDataItem(
                cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
                cursor.getInt(cursor.getColumnIndexOrThrow("ChannelType")),
                cursor.getString(cursor.getColumnIndexOrThrow("ChannelName")),
                cursor.getString(cursor.getColumnIndexOrThrow("ChannelCountry")),
                cursor.getString(cursor.getColumnIndexOrThrow("ChannelIcon")),
                cursor.getString(cursor.getColumnIndexOrThrow("ChannelUrlTemplate"))
        );
    }
}
