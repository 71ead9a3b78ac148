package io.fabric.sdk.android;

/** Stand-in for Fabric's kit type: a crash reporting kit that Fabric.with takes. */
public abstract class Kit {
}
