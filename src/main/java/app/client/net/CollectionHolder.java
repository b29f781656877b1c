/*
 * Holds one collection object in a public field and hands it out unchanged through getValue, so
 * callers of either reach the same instance.
 */
package app.client.net;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import collection.SimpleMap;
import provider.ValueProvider;

public final class CollectionHolder implements ValueProvider {
    /**
     * Set by a constructor but public and mutable; TaskRunnable type 1 expects it to hold a
     * ClientConnection.
     */
    public Object store;

    public CollectionHolder(Object collection) {
        this.store = collection;
    }

    @Override
    public Object getValue() {
        return this.store;
    }

    // Picks the backing collection by kind; any other kind gets a synchronized map.
    public CollectionHolder(int kind) {
        switch (kind) {
            case 7:
                this.store = new CopyOnWriteArraySet<>();
                return;
            case 8:
                this.store = new HashMap<>();
                return;
            default:
                this.store = Collections.synchronizedMap(new SimpleMap());
                return;
        }
    }

    /**
     * Leaves store null.
     */
    public CollectionHolder() {
    }
}
