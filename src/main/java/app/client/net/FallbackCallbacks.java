/*
 * Subclass adding nothing, so it behaves exactly like the base callbacks.
 */
package app.client.net;

import api.BaseCallbacks;

public final class FallbackCallbacks extends BaseCallbacks {
}
