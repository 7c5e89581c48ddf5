// Stand-in for Fabric's Kit (not served): the base of the kits Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}
