package com.teltaren.client.main;

import com.teltaren.client.main.db.DBBase;
import com.teltaren.client.main.db.coredata.Server;
import com.teltaren.client.util.Function1;

import java.util.Vector;

public class HostManager {

    /**
     * System property naming the host that replaces the backend hosts written in the code; unset,
     * the written addresses are used as they are. Runs and tests set it to 127.0.0.1.
     */
    public static final String BACKEND_HOST_PROPERTY = "backend.host";
    /** Port of the plain-HTTP upload side on that host. */
    public static final int BACKEND_HTTP_PORT = 8001;

    /**
     * The written address, or with its host replaced by backend.host: "ws://api.example:8000/API/"
     * becomes "ws://<host>:8000/API/", "https://x/..." becomes "http://<host>:8001/...".
     */
    public static String backendAddress(String address) {
        String host = System.getProperty(BACKEND_HOST_PROPERTY, "");
        if (host.isEmpty()) {
            return address;
        }
        return address.replaceFirst("^https://[^/]+", "http://" + host + ":" + BACKEND_HTTP_PORT)
                .replaceFirst("^ws://[^/:]+", "ws://" + host);
    }

    /** The written host name, or backend.host when set. */
    public static String backendHost(String host) {
        String replaced = System.getProperty(BACKEND_HOST_PROPERTY, "");
        return replaced.isEmpty() ? host : replaced;
    }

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
