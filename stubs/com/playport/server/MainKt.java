// Stand-in for the AirPlay server's entry point, which is not part of this project. It only
// listens on port 7000 so that the Launcher has a listener to wait for.
package com.playport.server;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class MainKt {
    public static void main(String[] args) throws Exception {
        String bind = null;
        // Read like the Launcher: a trailing "--bind" is ignored, and the last valid one wins.
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--bind")) bind = args[i + 1];
        // Without --bind it listens on all interfaces; a taken port throws out of main.
        try (ServerSocket server = new ServerSocket()) {
            server.bind(bind == null ? new InetSocketAddress(7000)
                : new InetSocketAddress(bind, 7000));
            System.out.println("stand-in server listening on "
                + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
            // Each connection is accepted and closed at once, until the process is stopped.
            while (true) {
                try (Socket socket = server.accept()) {}
            }
        }
    }

    private MainKt() {}
}
