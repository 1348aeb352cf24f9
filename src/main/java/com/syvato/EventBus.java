/*
 * Holds a single Otto Bus, created at class load with ThreadEnforcer.MAIN, and hands it out
 * through getInstance, so every register, unregister and post goes through the same bus.
 */
package com.syvato;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The one Otto bus of the app. Events are posted and subscribers registered on the main thread,
 * which the bus enforces.
 */
public final class EventBus {

    private static final Bus BUS = new Bus(ThreadEnforcer.MAIN);

    private EventBus() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
