/*
 * Reports whether an MQTT connection attempt succeeded or failed, with no further details.
 */
package de.elronex.luatest.helper;

public interface IMqttConnectionCallback {
    public void onSuccess();

    public void onFailure();
}
