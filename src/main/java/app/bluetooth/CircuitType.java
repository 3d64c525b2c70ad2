package app.bluetooth;

/**
 * The crossing types the wizard offers, in its order. Peers receive the type as its ordinal, so
 * every device must declare them in this order.
 */
public enum CircuitType {
    CROSSING(2),
    T_JUNCTION(3),
    FOUR_WAY(4);

    /**
     * One row per phase of a device; the first value is its light state as lightStateForTick
     * numbers them: 1 red+yellow, 2 green, 3 yellow.
     */
    public final int[][] phases = {{1}, {2}, {3}};
    public final int minDevices;
    public final int maxDevices;

    CircuitType(int devices) {
        this.minDevices = devices;
        this.maxDevices = devices;
    }
}
