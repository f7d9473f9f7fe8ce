package com.tordazo.lifelineengine;

import com.squareup.otto.Bus;

/**
 * The one event bus that carries story updates to the screens.
 */
public class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }
}
