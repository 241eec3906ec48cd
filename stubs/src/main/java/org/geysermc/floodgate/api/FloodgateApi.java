// Stand-in for Floodgate's API: Floodgate gives a Bedrock player a UUID whose most significant 64 bits are 0.
package org.geysermc.floodgate.api;

import java.util.UUID;

public class FloodgateApi {

    private static final FloodgateApi INSTANCE = new FloodgateApi();

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    /**
     * Tests UUID bits only; Floodgate checks connected players.
     */
    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid.getMostSignificantBits() == 0;
    }
}
