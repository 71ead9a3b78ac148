package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

/** Stand-in: thrown when the connection to the cast device is briefly lost. */
public class TransientNetworkDisconnectionException extends Exception {
}
