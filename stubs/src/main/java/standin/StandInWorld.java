/* Stand-in Bukkit server (stubs/, not the real Minecraft server): does the host's part for SKGift, plainly. */
package standin;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** The one world; drops and particles are printed. */
final class StandInWorld implements World {
    private final StandInServer server;

    StandInWorld(StandInServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        return "world";
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        ItemStack dropped = item.clone();
        server.print("[world] dropped: " + StandInServer.describe(dropped) + " at " + location);
        return () -> dropped;
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        server.print("[world] particle: " + particle.getKey() + " x" + count + " at " + location);
    }
}
