/*
 * Stand-in for Fabric's kit base (io.fabric.sdk.android), which no registry serves: a kit that
 * Fabric.with starts.
 */
package io.fabric.sdk.android;

/**
 * Declares none of the library's abstract methods.
 */
public abstract class Kit {
}
