package com.teltaren.client.main;

import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.util.Function1;

import java.util.Vector;

public class HostManager {

    /**
     * Returns every stored Server row, with no filter and no sort order.
     */
    public Vector<DBBase> avialableServers() {
        return Components.sharedProject().getDatabase().find("Server", null, null);
    }

    /**
     * The id is concatenated into the where clause. Returns the first match, or null when there is
     * none.
     */
    public Server serversBy(int hostID){
        Vector<DBBase> servers=Components.sharedProject().getDatabase().find("Server", "server_id=" + hostID, null);
        return servers.isEmpty() ? null : (Server) servers.get(0);
    }

    public void servers(Function1<DBBase> each){
        Vector<DBBase> servers = avialableServers();
        for(DBBase server : servers){
            each.invoke(server);
        }
    }
}
