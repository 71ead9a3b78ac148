package com.google.android.gms.cast;

import android.os.Bundle;

/** Stand-in for Play services' cast metadata: a media type and string values by key. */
public class MediaMetadata {
    public static final int MEDIA_TYPE_PHOTO = 4;
    public static final String KEY_TITLE = "title";

    private final int mediaType;
    private final Bundle values = new Bundle();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public String getString(String key) {
        return values.getString(key);
    }
}
