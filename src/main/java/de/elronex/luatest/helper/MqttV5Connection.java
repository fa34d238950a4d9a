/*
 * Holds the broker URI, a generated client ID and the v5 connection options for one MQTT
 * connection. The options are set with clean start on and automatic reconnect off.
 */
package de.elronex.luatest.helper;

import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;

import java.util.UUID;

/**
 * The parameters of an MQTT v5 connection to the broker URL that the script gives.
 */
public class MqttV5Connection {
    private final String hostURI;
    private final String clientID;
    private final MqttConnectionOptions conOpts = new MqttConnectionOptions();

    public MqttV5Connection(String server, ILogMessageCallback logMessageCallback) {
        this.hostURI = server;
        // "lua-" followed by the first eight characters of a random UUID, so each instance gets a
        // new ID.
        this.clientID = "lua-" + UUID.randomUUID().toString().substring(0, 8);
        conOpts.setCleanStart(true);
        conOpts.setAutomaticReconnect(false);
    }

    public String getHostURI() {
        return hostURI;
    }

    public String getClientID() {
        return clientID;
    }

    public MqttConnectionOptions getConOpts() {
        return conOpts;
    }

    /**
     * Reads the same options object that getConOpts returns, so changes made through it show here.
     */
    public boolean isAutomaticReconnectEnabled() {
        return conOpts.isAutomaticReconnect();
    }
}
