/*
 * Wraps a Paho MQTT v5 async client for the app. The constructor reads the showMqttLog preference,
 * builds connection parameters from the server string and connects at once through reconnect.
 * publishMessage and subscribeMessage act only on a connected client. When the client exists but
 * is down, they attempt a reconnect instead and drop the request. Outgoing MQTT 5 properties
 * arrive as a JSON string and are parsed into MqttProperties, while incoming properties are turned
 * back into JSON for the message callback. Subscribed topics are tracked in a set so
 * unsubscribeAll can remove them in one call, and most failures are reported through the log
 * callback rather than thrown.
 */
package de.elronex.luatest.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttCallback;
import org.eclipse.paho.mqttv5.client.MqttClientPersistence;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.MqttException;
import org.eclipse.paho.mqttv5.common.MqttMessage;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.packet.UserProperty;

public class MQTT5Publisher implements MqttCallback {

    /**
     * Milliseconds that reconnect waits for the connect token; being static, it is shared by every
     * instance.
     */
    private static int actionTimeout = 5000;

    private MqttAsyncClient client;

    private final Context context;

    private final ILogMessageCallback logMessageCallback;
    private final IMqttConnectionCallback connectionCallback;
    private final IMqttMessageCallback mqttMessageCallback;

    private MqttClientPersistence usePersistence = null;

    /**
     * Read once at construction from the showMqttLog preference (default true). It gates the
     * disconnect notices, the logging of incoming messages and the disconnect confirmation.
     */
    private boolean logMqttMessage;

    private boolean isConnecting = false;

    /**
     * Topics whose subscribe call returned without an exception. unsubscribe removes one topic;
     * unsubscribeAll clears all of them after a single batched call.
     */
    private Set<String> topicSet = new HashSet<>();

    /**
     * Supplies the host URI, client ID, connect options and the automatic-reconnect flag used by
     * reconnect and disconnected.
     */
    private MqttV5Connection connectionParams;

    private MqttConnectionOptions conOpt;
    private boolean useSSL;
    private String certificateFile;


    public MQTT5Publisher(
            Context context,
            String server,
            IMqttConnectionCallback connectionCallback,
            ILogMessageCallback logCallback,
            IMqttMessageCallback msgCallback) {
        // Any callback may be null; log and error skip a null log callback, and messageArrived
        // skips a null message callback.
        this.context = context;
        this.connectionCallback = connectionCallback;
        this.logMessageCallback = logCallback;
        this.mqttMessageCallback = msgCallback;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        logMqttMessage = prefs.getBoolean("showMqttLog", true);

        // All connection settings are derived from the single server string given to the
        // constructor.
        connectionParams = new MqttV5Connection(server, logMessageCallback);

        // When useSSL holds, this loads a CA certificate from the script storage folder, if the
        // file is present, into the socket factory options.
        if (useSSL) {
            SocketFactory.SocketFactoryOptions socketFactoryOptions = new SocketFactory.SocketFactoryOptions();
            InputStream caFis = null;
            // certificateFile is appended directly to the script storage path, so it is a name
            // relative to that folder.
            String caFileName = Util.getScriptStoragePath(context) + this.certificateFile;
            try {
                File caFile = new File(caFileName);
                if (caFile.exists() && caFile.isFile()) {
                    caFis = new FileInputStream(caFile);
                    socketFactoryOptions.withCaInputStream(caFis);
                }
                else {
                    // An empty certificate name means no CA file was wanted, so a missing file is
                    // reported only when a name was given.
                    if (certificateFile.length() > 0) {
                        error("CA file not found: " + caFileName);
                    }
                }
                // The socket factory is set even when no CA stream was added, in which case it is
                // built from the default options.
                conOpt.setSocketFactory(new SocketFactory(socketFactoryOptions));
            } catch (IOException e) {
                error("CA file read error: " + caFileName + "\n" + e.getMessage());
            } catch (UnrecoverableKeyException e) {
                error("UnrecoverableKeyException: " + e.getMessage());
            } catch (CertificateException e) {
                error("CertificateException: " + e.getMessage());
            } catch (NoSuchAlgorithmException e) {
                error("NoSuchAlgorithmException: " + e.getMessage());
            } catch (KeyStoreException e) {
                error("KeyStoreException: " + e.getMessage());
            } catch (KeyManagementException e) {
                error("KeyManagementException: " + e.getMessage());
            } finally {
                // Closes the CA stream in every case; it is still null when no file was opened.
                IOUtils.closeQuietly(caFis);
            }
        }

        // Connects inside the constructor and blocks for up to actionTimeout; a failed connect is
        // logged, not thrown.
        reconnect();
    }

    /**
     * Appends a newline and does nothing when no log callback was given; error follows the same
     * pattern for error text.
     */
    private void log(String message) {
        if (logMessageCallback != null) {
            logMessageCallback.log(message + "\n");
        }
    }

    private void error(String message) {
        if (logMessageCallback != null) {
            logMessageCallback.error(message + "\n");
        }
    }

    /**
     * Creates the client when none exists, then connects it. A client that is set but
     * disconnected is connected again. Failures are logged and never thrown.
     */
    private void reconnect() {
        try {
            if (client == null) {
                client = new MqttAsyncClient(
                        connectionParams.getHostURI(),
                        connectionParams.getClientID(),
                        usePersistence);

                client.setCallback(this);
            }
            // Blocks the calling thread for up to actionTimeout (5000 ms); failures during connect
            // or the wait land in the catch blocks below.
            IMqttToken token =  client.connect(connectionParams.getConOpts());
            token.waitForCompletion(actionTimeout);
        } catch (MqttException e1) {
            error("mqtt connect: " + e1.getMessage() + "\nreason code: " + e1.getReasonCode());
        } catch (Exception e) {
            error("ex connect: " + e.getMessage());
        }
    }

    /**
     * Parses a JSON object string into MQTT 5 publish properties; missing or empty keys leave a
     * property unset. Example: {"contentType":"text/plain","messageExpiryInterval":60.9} yields
     * content type text/plain and an expiry of 60, since the cast truncates the double. Malformed
     * text or a non-object throws here, and publishMessage catches and logs it.
     */
    private MqttProperties getProperties(String jsonPropertiesStr) {
        JsonObject jsonObject = Json.parse(jsonPropertiesStr).asObject();
        MqttProperties properties = new MqttProperties();

        // A missing, zero or negative value leaves the expiry unset.
        long messageExpiryInterval = (long)jsonObject.getDouble("messageExpiryInterval", 0);
        if (messageExpiryInterval > 0) {
            properties.setMessageExpiryInterval(messageExpiryInterval);
        }

        String contentType = jsonObject.getString("contentType", "");
        if (!Util.isEmptyString(contentType)) {
            properties.setContentType(contentType);
        }

        String responseInfo = jsonObject.getString("responseInfo", "");
        if (!Util.isEmptyString(responseInfo)) {
            properties.setResponseInfo(responseInfo);
        }

        String responseTopic = jsonObject.getString("responseTopic", "");
        if (!Util.isEmptyString(responseTopic)) {
            properties.setResponseTopic(responseTopic);
        }

        JsonValue v = jsonObject.get("userProperties");
        if (v != null && v.isObject()) {
            List<UserProperty> userProperties = new ArrayList<>();
            for (JsonObject.Member member : v.asObject()) {
                // Each value is converted through JsonValue.toString, so a number 1 becomes "1"
                // while a string keeps its JSON quotes.
                userProperties.add(new UserProperty(member.getName(), "" + member.getValue()));
            }

            // An empty userProperties object adds nothing.
            if (userProperties.size() > 0) {
                properties.setUserProperties(userProperties);
            }
        }
        return properties;
    }

    /**
     * Returns at once when no client exists. When the client is disconnected, it only reconnects
     * and does not send, so the caller must publish again. A null message publishes an empty
     * payload and ignores propertiesStr; otherwise propertiesStr must be a JSON object string.
     */
    public void publishMessage(String topic, String stringMessage, int qos, boolean retained, String propertiesStr) {
        if (client == null)
            return;
        if (!client.isConnected()) {
            reconnect();
        }
        else {
            try {
                if (stringMessage != null) {
                    MqttProperties mqttProperties = getProperties(propertiesStr);
                    // getBytes uses the platform default charset.
                    MqttMessage message = new MqttMessage(stringMessage.getBytes(),
                            qos,
                            retained,
                            mqttProperties);
                    // The returned token is not awaited; delivery is reported later through
                    // deliveryComplete.
                    client.publish(topic, message);
                }
                else {
                    client.publish(topic, new byte[0], qos, retained);
                }

            } catch (MqttException e1) {
                error("mqtt pub: " + e1.getMessage() + "\nreason code: " + e1.getReasonCode());
            } catch (Exception e) {
                error("ex bub: " + e.getMessage());
            }
        }
    }

    /**
     * Follows the same rule as publishMessage: with no client it does nothing, and when
     * disconnected it only reconnects without subscribing.
     */
    public void subscribeMessage(String topic, int qos) {
        if (client == null)
            return;
        if (!client.isConnected()) {
            reconnect();
        }
        else {
            try {
                client.subscribe(topic, qos);
                // The topic is recorded once the subscribe call returns, without waiting for the
                // broker's acknowledgement.
                topicSet.add(topic);

            } catch (MqttException e1) {
                error("mqtt sub: " + e1.getMessage() + "\nreason code: " + e1.getReasonCode());
            } catch (Exception e) {
                error("ex sub: " + e.getMessage());
            }
        }
    }

    /**
     * Uses the exception message as the cause when there is one, and otherwise the server's reason
     * string. The wording then tells whether automatic reconnect will take over.
     */
    @Override
    public void disconnected(MqttDisconnectResponse disconnectResponse)
    {
        if (logMqttMessage) {
            String message;
            if (disconnectResponse.getException() != null && disconnectResponse.getException().getMessage() != null)
                message = disconnectResponse.getException().getMessage();
            else
                message = disconnectResponse.getReasonString();
            if (connectionParams.isAutomaticReconnectEnabled())
                logMessageCallback.info(String.format("The connection to the server was lost, cause: %s. Waiting to reconnect.",
                        message), Color.RED);
            else
                logMessageCallback.info(String.format("The connection to the server was lost, cause: %s. Closing Client",
                        message), Color.RED);
        }
    }

    /**
     * Mirrors getProperties in reverse, emitting only the properties that are set. User property
     * values are written as JSON strings, and a repeated key is added to the object twice.
     */
    private JsonObject mqttPropertiesToJson(MqttProperties mqttProperties) {
        JsonObject jsonObject = Json.object();

        if (mqttProperties.getResponseInfo() != null) {
            jsonObject.add("responseInfo", mqttProperties.getResponseInfo());
        }

        if (mqttProperties.getContentType() != null) {
            jsonObject.add("contentType", mqttProperties.getContentType());
        }

        if (mqttProperties.getResponseTopic() != null) {
            jsonObject.add("responseTopic", mqttProperties.getResponseTopic());
        }

        if (mqttProperties.getMessageExpiryInterval() != null) {
            jsonObject.add("messageExpiryInterval", mqttProperties.getMessageExpiryInterval().longValue());
        }

        if (mqttProperties.getUserProperties() != null &&
                mqttProperties.getUserProperties().size() != 0) {
            JsonObject mqttUserPropertiesJsonObject = Json.object();
            for (UserProperty property : mqttProperties.getUserProperties()) {
                mqttUserPropertiesJsonObject.add(property.getKey(), property.getValue());
            }
            jsonObject.add("userProperties", mqttUserPropertiesJsonObject);
        }

        return jsonObject;
    }

    /**
     * When logging is enabled, prints the user properties and the payload in gray. It then hands
     * the topic, the payload decoded with the default charset, and the properties JSON to the
     * message callback.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        MqttProperties props = message.getProperties();
        if (logMessageCallback != null && logMqttMessage) {
            if (props.getUserProperties().size() > 0) {
                logMessageCallback.info("" + props.getUserProperties(), Color.GRAY);
            }
            logMessageCallback.info(new String(message.getPayload()), Color.GRAY);
        }
        if (mqttMessageCallback != null) {
            JsonObject propsJson = mqttPropertiesToJson(props);
            mqttMessageCallback.onMqttMessage(topic,new String(message.getPayload()), propsJson.toString());
        }
    }

    /**
     * Reports the message ID taken from the publish token.
     */
    @Override
    public void deliveryComplete(IMqttToken token) {
        logMessageCallback.info(
                String.format("Message %d was delivered.", token.getMessageId()),
                Color.GRAY);
    }

    /**
     * reconnect is true when this completion came from an automatic reconnect rather than the
     * first connect.
     */
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        logMessageCallback.info(
                String.format("Connection to %s complete. Reconnected=%b", serverURI, reconnect),
                Color.GRAY);
    }

    /**
     * Only logs the reason code; the properties are ignored.
     */
    @Override
    public void authPacketArrived(int reasonCode, MqttProperties properties) {
        logMessageCallback.info(
                String.format("Auth packet received, this client does not currently support them. Reason Code: %d.", reasonCode),
                Color.GRAY);
    }

    /**
     * Logged in red like a lost connection, with no further handling.
     */
    @Override
    public void mqttErrorOccurred(MqttException exception) {
        logMessageCallback.info(
                String.format("An MQTT error occurred: %s", exception.getMessage()),
                Color.RED);
    }

    /**
     * Sends one unsubscribe call covering every tracked topic and clears the set right after that
     * call returns. Nothing is sent when the set is empty. On MqttException the set is kept and
     * the stack trace goes to standard error, not to the log callback.
     */
    public void unsubscribeAll() {
        try {
            if (client != null && topicSet.size() > 0) {
                client.unsubscribe(topicSet.toArray(new String[topicSet.size()]));
                topicSet.clear();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing a topic that was never tracked leaves the set unchanged; the unsubscribe request is
     * still sent.
     */
    public void unsubscribe(String topic) {
        try {
            if (client != null) {
                client.unsubscribe(topic);
                topicSet.remove(topic);
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Keeps the client object, so a later publish or subscribe finds it disconnected and takes the
     * reconnect path.
     */
    public void disconnect() {
        try {
            if (client != null) {
                client.disconnect();
                if (logMqttMessage) {
                    logMessageCallback.info("mqtt is disconnected", Color.GRAY);
                }
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }
}
