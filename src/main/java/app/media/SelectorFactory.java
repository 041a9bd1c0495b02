/*
 * Supplies a value chosen by kind: 0 gives a new DefaultInstance on each call, and any other kind
 * returns the JVM's current default ProxySelector.
 */
package app.media;

import supply.DefaultInstance;
import supply.ValueSource;

import java.net.ProxySelector;

public final class SelectorFactory implements ValueSource {
    public final int kind;

    public SelectorFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return new DefaultInstance();
            default:
                return ProxySelector.getDefault();
        }
    }
}
