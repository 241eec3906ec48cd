// Stand-in for the GriefPrevention plugin: claims that the caller makes, and allowBuild,
// which TreeMiner finds by reflection.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public class GriefPrevention {

    public static GriefPrevention instance;

    private final List<Claim> claims = new ArrayList<>();

    // Covers every height between the corners' x and z in their world.
    private record Claim(Player owner, Location corner1, Location corner2) {

        boolean contains(Location at) {
            return at.world() == corner1.world()
                    && at.x() >= Math.min(corner1.x(), corner2.x()) && at.x() <= Math.max(corner1.x(), corner2.x())
                    && at.z() >= Math.min(corner1.z(), corner2.z()) && at.z() <= Math.max(corner1.z(), corner2.z());
        }
    }

    // Installed before the plugins that softdepend on it are enabled.
    public static GriefPrevention install(Server server) {
        instance = new GriefPrevention();
        server.getPluginManager().register("GriefPrevention", instance);
        return instance;
    }

    public void createClaim(Player owner, Location corner1, Location corner2) {
        claims.add(new Claim(owner, corner1, corner2));
    }

    // null when the player may build there, else why not.
    public String allowBuild(Player player, Location location) {
        for (Claim claim : claims)
            if (claim.contains(location) && !claim.owner().getUniqueId().equals(player.getUniqueId()))
                return "You don't have " + claim.owner().getName() + "'s permission to build here.";
        return null;
    }
}
