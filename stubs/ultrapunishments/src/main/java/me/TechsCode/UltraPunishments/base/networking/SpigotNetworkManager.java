// Stand-in for UltraPunishments (a closed plug-in no registry serves): the servers of the network;
// a lone server's network is that server alone.
package me.TechsCode.UltraPunishments.base.networking;

import java.util.List;
import java.util.Optional;

public class SpigotNetworkManager {
    private final List<NServer> servers;

    public SpigotNetworkManager(List<NServer> servers) {
        this.servers = servers;
    }

    public Optional<NServer> getServerFromName(String name) {
        return servers.stream().filter(server -> server.getName().equals(name)).findFirst();
    }
}
