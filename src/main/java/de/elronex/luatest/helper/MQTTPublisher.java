/*
 * Wraps an asynchronous Paho MQTT client: the constructor reads the showMqttLog preference, builds
 * the connect options (clean session, optional credentials, optional SSL socket factory fed with a
 * CA file from the script storage path) and immediately starts connecting. publishMessage and
 * subscribeMessage first block on any pending connect token, then either act on the connected
 * client or, if it is not connected, start a reconnect and drop the request. Topics that
 * subscribed without error are kept in topicSet so that unsubscribeAll can release them in one
 * call. Broker events and incoming messages arrive through the MqttCallback methods and go to the
 * log and message callbacks. The pending-connect token is shared between threads under this
 * object's monitor, with isConnecting marking a connect in flight.
 */
package de.elronex.luatest.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

public class MQTTPublisher implements MqttCallback {
    private final Context context;
    private final ILogMessageCallback logMessageCallback;
    private final IMqttConnectionCallback connectionCallback;
    private final IMqttMessageCallback mqttMessageCallback;

    private final String brokerUrl;
    private String clientId;
    private String user, password;
    /**
     * Stays null and is passed unchanged to the client constructor.
     */
    private MqttClientPersistence usePersistence = null;
    private boolean cleanSession;
    private MqttConnectOptions conOpt;
    private boolean logMqttMessage;
    /**
     * Token of the connect in flight; set under the monitor when connect is called and cleared by
     * either listener branch, so publish and subscribe can wait on it.
     */
    private IMqttToken conToken;
    private boolean isConnecting = false;
    /**
     * Topics subscribed without an exception; a topic is added or removed only after the client
     * call returned.
     */
    private Set<String> topicSet = new HashSet<>();
    private final boolean useSSL;
    private String certificateFile;

    /**
     * Created lazily by the first reconnect and then reused for every later reconnect and after
     * disconnect.
     */
    private MqttAsyncClient client;

    public MQTTPublisher(Context context, String brokerUrl, String clientId, String user, String password,
                         boolean cleanSession, boolean useSSL, String certificateFile,
                         IMqttConnectionCallback connectionCallback,
                         ILogMessageCallback logMessageCallback, IMqttMessageCallback mqttMessageCallback) {
        this.context = context;
        this.brokerUrl = brokerUrl;

        this.clientId = clientId;
        this.user = user;
        this.password = password;
        this.cleanSession = cleanSession;

        this.useSSL = useSSL;
        this.certificateFile = certificateFile;

        this.connectionCallback = connectionCallback;
        this.logMessageCallback = logMessageCallback;
        this.mqttMessageCallback = mqttMessageCallback;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when the preference was never written; it gates every informational
        // line sent to logMessageCallback.
        logMqttMessage = prefs.getBoolean("showMqttLog", true);

        conOpt = new MqttConnectOptions();
        conOpt.setCleanSession(cleanSession);

        // A null or empty password or user name leaves the options without that credential.
        if (password != null && password.length() > 0) {
            conOpt.setPassword(this.password.toCharArray());
        }
        if (user != null && user.length() > 0) {
            conOpt.setUserName(this.user);
        }

        if (useSSL) {
            SocketFactory.SocketFactoryOptions socketFactoryOptions = new SocketFactory.SocketFactoryOptions();
            FileInputStream inCert = null;
            try {
                // The file name is appended directly to the storage path, so an empty name yields
                // the directory itself, which fails isFile and loads no CA.
                String keyStorePath = Util.getScriptStoragePath(context) + this.certificateFile;

                File keyStoreFile = new File(keyStorePath);
                if (keyStoreFile.exists() && keyStoreFile.isFile()) {
                    inCert = new FileInputStream(keyStoreFile);
                    socketFactoryOptions.withCaInputStream(inCert);
                } else {
                    // A missing file is reported only when a name was configured; with an empty
                    // name the factory is built without a CA stream.
                    if (this.certificateFile.length() > 0) {
                        error("CA file not found: " + keyStorePath);
                    }
                }
                // the SSL socket factory is used even without a CA file
                conOpt.setSocketFactory(new SocketFactory(socketFactoryOptions));
            } catch (IOException ioe) {
                error("CA file read error: " + Util.getScriptStoragePath(context) + this.certificateFile + "\n" + ioe.getMessage());
            } catch (UnrecoverableKeyException ue) {
                error("UnrecoverableKeyException: " + ue.getMessage());
            } catch (CertificateException ce) {
                error("CertificateException: " + ce.getMessage());
            } catch (NoSuchAlgorithmException nse) {
                error("NoSuchAlgorithmException: " + nse.getMessage());
            } catch (KeyStoreException kse) {
                error("KeyStoreException: " + kse.getMessage());
            } catch (KeyManagementException kme) {
                error("KeyManagementException: " + kme.getMessage());
            } finally {
                // Runs on every path, after the factory was constructed or its construction
                // failed.
                IOUtils.closeQuietly(inCert);
            }
        }
        // Connecting is asynchronous, so the constructor returns while isConnecting is still true.
        reconnect();
    }

    private void log(String text) {
        if (logMessageCallback != null) {
            logMessageCallback.log(text + "\n");
        }
    }

    private void error(String text) {
        if (logMessageCallback != null) {
            logMessageCallback.error(text + "\n");
        }
    }

    /**
     * Creates the client on first use, then issues a connect with a listener that clears the
     * pending state and reports the outcome; a call made while a connect is pending does nothing.
     */
    private void reconnect() {
        try {
            if (client == null) {
                client = new MqttAsyncClient(brokerUrl, clientId, usePersistence);
                client.setCallback(this);
            }

            IMqttActionListener conListener = new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken arg0) {
                        isConnecting = false;
                        // Cleared under the same monitor that publish and subscribe use, so they
                        // see either the live token or null.
                        synchronized(MQTTPublisher.this) {
                            conToken = null;
                        }

                        if (connectionCallback != null) {
                            connectionCallback.onSuccess();
                        }

                        if (logMqttMessage) {
                            logMessageCallback.info("mqtt connected", Color.GRAY);
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken arg0, Throwable arg1) {
                        isConnecting = false;
                        synchronized(MQTTPublisher.this) {
                            conToken = null;
                        }

                        if (connectionCallback != null) {
                            connectionCallback.onFailure();
                        }

                        // Prefers the message of the wrapped cause, which usually names the
                        // underlying socket or TLS error, over the wrapper's own text.
                        Throwable cause = arg1.getCause();
                        if (cause != null) {
                            log("mqtt failure: " + arg1.getCause().getMessage());
                        } else {
                            log("mqtt failure: " + arg1.getMessage());
                        }
                    }
                };

            // Guards against a second connect while one is still pending. The flag is cleared in
            // both listener branches, and below when connect throws before any listener runs.
            if (!isConnecting) {
                isConnecting = true;
                synchronized (this) {
                    // connect returns at once with a token; storing it under the lock pairs it
                    // with the waits in publishMessage and subscribeMessage.
                    conToken = client.connect(conOpt, "connect to server", conListener);
                }

                if (logMqttMessage) {
                    logMessageCallback.info("mqtt is connecting to " + brokerUrl, Color.GRAY);
                }
            }
        } catch (MqttException e) {
            // Reset so that a later publish or subscribe can try again.
            isConnecting = false;
            error("mqtt connect: " + e.getMessage());
        } catch (Exception e) {
            isConnecting = false;
            error("ex connect: " + e.getMessage());
        }
    }

    /**
     * Waits for a pending connect, then publishes only if the client is connected; otherwise it
     * starts a reconnect and this message is not sent or queued. A null payload is sent as a
     * zero-length message, e.g. publishMessage("t", null, 1, false) on a connected client sends an
     * empty QoS 1 message to "t".
     */
    public void publishMessage(String topicName, String payload, int qos, boolean retained) {
        if (isConnecting) {
            synchronized (this) {
                if (conToken != null){
                    try {
                        conToken.waitForCompletion();
                    } catch (MqttException e) {
                        error("mqtt publishMessage: " + e.getMessage());
                    }
                }
            }
        }
        // Null only if the first reconnect threw before the client was built.
        if (client == null) {
            return;
        }

        if (!client.isConnected()) {
            reconnect();
        } else {
            try {
                if (payload != null) {
                    // The string is encoded with the platform default charset.
                    client.publish(topicName, payload.getBytes(), qos, retained);
                } else {
                    client.publish(topicName, new byte[0], qos, retained);
                }
            } catch (MqttPersistenceException e) {
                error("mqtt pub: " + e.getMessage());
            } catch (MqttException e) {
                error("mqtt pub: " + e.getMessage());
            }
        }
    }

    /**
     * Same wait-then-check sequence as publishMessage; when the client is not connected, the
     * reconnect it starts does not resubscribe this topic, so the caller has to call again.
     */
    public void subscribeMessage(String topic, int qos) {
        if (isConnecting) {
            synchronized (this) {
                if (conToken != null){
                    try {
                        conToken.waitForCompletion();
                    } catch (MqttException e) {

                    }
                }
            }
        }
        if (client == null) {
            return;
        }

        if (!client.isConnected()) {
            reconnect();
        } else {
            try {
                client.subscribe(topic, qos);
                topicSet.add(topic);
            } catch (MqttException e) {
                error("mqtt sub: " + e.getMessage());
            }
        }
    }

    /**
     * Only logs; nothing reconnects here, and the next publishMessage or subscribeMessage call
     * finds the client disconnected and calls reconnect.
     */
    @Override
    public void connectionLost(Throwable throwable) {
        if (logMqttMessage) {
            logMessageCallback.info("mqtt: connectionLost", Color.RED);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        if (logMqttMessage) {
            logMessageCallback.info("mqtt: deliveryComplete", Color.GRAY);
        }
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
        if (logMessageCallback != null && logMqttMessage) {
            logMessageCallback.info(new String(mqttMessage.getPayload()), Color.GRAY);
        }
        if (mqttMessageCallback != null) {
            mqttMessageCallback.onMqttMessage(topic, new String(mqttMessage.getPayload()), null);
        }
    }

    /**
     * Sends every tracked topic in one unsubscribe request; the set is cleared only when that call
     * does not throw, and nothing is sent when it is empty.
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

    /**
     * Reflects only a connect started by reconnect that has not yet reached a listener.
     */
    public boolean isConnecting() {
        return isConnecting;
    }

    /**
     * The client object is kept, so a later publish or subscribe reconnects with the same client
     * and options.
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
