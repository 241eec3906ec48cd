// The start: the host's part only. Loads TreeMiner's jar from target/plugins, as a server would,
// and lets one player fell a small oak with an iron axe.
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Start {

    public static void main(String[] args) throws Exception {
        File plugins = new File("target/plugins");
        File jar     = new File(plugins, new File(args[0]).getName());
        plugins.mkdirs();
        Files.copy(new File(args[0]).toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);

        Server server = new Server(plugins);
        World world   = server.world;
        server.load(jar);

        Player player = new Player(world, "Steve", UUID.randomUUID(), "treeminer.use");
        player.getInventory().setItemInMainHand(new ItemStack(Material.IRON_AXE));
        server.join(player);

        for (int y = 0; y < 5; y++) world.getBlockAt(0, y, 0).setType(Material.OAK_LOG);
        for (int x = -1; x <= 1; x++)
            for (int z = -1; z <= 1; z++)
                if (x != 0 || z != 0) world.getBlockAt(x, 4, z).setType(Material.OAK_LEAVES);
        world.getBlockAt(0, 5, 0).setType(Material.OAK_LEAVES);

        server.dispatchCommand(player, "treeminer");
        player.setSneaking(true);
        server.breakBlock(player, world.getBlockAt(0, 0, 0));
        server.tick(1);

        System.out.println("Messages: " + player.messages);
        System.out.println("Logs standing: " + world.blocks.values().stream().filter(m -> m == Material.OAK_LOG).count());
        System.out.println("Items dropped: " + world.drops.stream().map(item -> item.getType().name()).toList());
        System.out.println("Axe durability used: " + player.getInventory().getItemInMainHand().getDurability());
        server.stop();
    }
}
