/*
 * A BridgeListener that adds no members of its own, so it keeps the interface's defaults.
 */
package app.bridge;

import app.listener.BridgeListener;

public final class EmptyBridgeListener implements BridgeListener {
}
