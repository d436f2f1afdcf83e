// Stand-in for UltraPunishments (a closed plug-in no registry serves): a server of the network.
package me.TechsCode.UltraPunishments.base.networking;

public class NServer {
    private final String name;

    public NServer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
