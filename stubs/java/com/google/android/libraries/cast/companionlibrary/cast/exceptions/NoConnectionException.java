package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

/** Stand-in: thrown when no cast device is connected. */
public class NoConnectionException extends Exception {
}
