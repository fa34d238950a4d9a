/*
 * Delivers one MQTT message with its topic and the JavaScript callback string to hand it to.
 */
package de.elronex.luatest.helper;

public interface IMqttMessageCallback {
    public void onMqttMessage(String topic, String message, String mqttJavascriptCallback);
}
