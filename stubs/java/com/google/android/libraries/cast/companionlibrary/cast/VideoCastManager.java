package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

/**
 * Stand-in for the cast companion library's manager and a cast device. No device is near: the route
 * item is hidden, isConnected() is false and loadMedia throws NoConnectionException, unless a
 * test's own call to setDeviceConnected connects one; that device then keeps the media it was sent.
 */
public class VideoCastManager extends BaseCastManager {
    private static VideoCastManager instance;

    private boolean deviceConnected;
    private MediaInfo remoteMedia;

    public static synchronized VideoCastManager initialize(Context context, String applicationId,
            Class<?> targetActivity, String dataNamespace) {
        if (instance == null) {
            instance = new VideoCastManager();
        }
        return instance;
    }

    public static VideoCastManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("VideoCastManager is not initialized");
        }
        return instance;
    }

    public VideoCastManager enableFeatures(int features) {
        return this;
    }

    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        item.setVisible(deviceConnected);
        return item;
    }

    /** There is no device discovery here for a visible screen to start or stop. */
    public void incrementUiCounter() {
    }

    public void decrementUiCounter() {
    }

    public boolean isConnected() {
        return deviceConnected;
    }

    public void setDeviceConnected(boolean connected) {
        deviceConnected = connected;
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        if (!deviceConnected) {
            throw new NoConnectionException();
        }
        remoteMedia = media;
    }

    public MediaInfo getRemoteMediaInformation() {
        return remoteMedia;
    }
}
