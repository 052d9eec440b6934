/*
 * Keeps one process-wide MQTT connection for push delivery, wrapping a Paho MqttAsyncClient.
 * Callers obtain the manager with getOrCreate and call connect, which records the user id, builds
 * the server URI and reads the app key as the password. They then call start on the connection
 * returned by getConnection. A successful connect subscribes to a topic named by that password and
 * notifies the listener, and each arriving payload is rebroadcast to PushReceiver. The user id,
 * password, connection and close-message id are static and shared, and a main-thread handler
 * disconnects the client when a delayed close message fires.
 */
package com.tms.sdk.push.mqtt;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tms.sdk.core.ssl.SslUtil;
import com.tms.sdk.popup.AppPrefs;
import com.tms.sdk.popup.JsonPrefs;
import com.tms.sdk.popup.Logger;
import com.tms.sdk.popup.SdkSettings;
import com.tms.sdk.push.PushReceiver;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * MQTTBinder
 */
public class MqttManager {
    /**
     * Set only by getOrCreate; the first Context passed is kept for the life of the process, and
     * later calls ignore their argument.
     */
    private static MqttManager instance;

    /** 전달 받은 Context */
    public Context context;
    private JsonPrefs preferences;
    private String serverUri;

    /**
     * At most one connection exists; connect restarts or replaces it, and the connect callback
     * reports this static field to the listener.
     */
    private static MqttConnection connection;
    /** mqtt id */
    private static String userId;
    /** mqtt password */
    private static String password;

    /** 타이머 메시지 id */
    private static String closeHandlerKey = "KEY_HANDLER_CLOSE_ID";

    /**
     * Used as the Message.what code for the close timer, so cancelTimeout and the handler only
     * match messages under the current value.
     */
    private static int closeMessageId = 0;

    // singleton.
    private MqttManager(Context context) {
        this.context = context;
    }

    /**
     * Logs and returns null when getOrCreate has not run yet, so callers must create the instance
     * first.
     */
    public static MqttManager getInstance() {
        if (instance == null) {
            Logger.error("MQTTBinder is null");
        }
        return instance;
    }

    public static MqttManager getOrCreate(Context context) {
        if (instance == null) {
            instance = new MqttManager(context);
        }
        return instance;
    }

    /**
     * onConnected fires after the subscription is requested; onClosed fires only after disconnect
     * succeeds and the client is closed, not after forceClose.
     */
    public interface ConnectionListener {

        void onConnected(MqttConnection connection);

        void onClosed();
    }

    /**
     * Returns the app key read by the last connect; it serves as both the MQTT password and the
     * subscribed topic.
     */
    static String getPassword() {
        return password;
    }

    public void connect(String id, String scheme, String host, int port, int timeout) {
        userId = id;
        serverUri = scheme + "://" + host + ":" + port;

        password = SdkSettings.getAppKey(context);
        preferences = new JsonPrefs(context);

        // A new connection only builds options and a client; nothing connects until start is
        // called.
        if (connection == null) {
            connection = new MqttConnection(context, scheme, serverUri, timeout);
            connection.createConnectOptions();
            connection.createClient(serverUri);
        } else {
            String beforeProtocol = connection.protocol;
            // With no recorded protocol, the old connection is disconnected and dropped and the
            // method returns early, so the close-message id is not advanced and getConnection then
            // yields null.
            if (beforeProtocol == null) {
                Logger.warn("The protocol already created is empty.");
                connection.disconnect();
                connection = null;
                return;
            }

            // Same scheme: the existing object, with its original URI, timeout and options,
            // disconnects and reconnects itself. Different scheme: the old client is torn down
            // asynchronously and a fresh connection is built.
            if (beforeProtocol.equals(scheme)) {
                connection.closeBeforeRestart();
            }
            else {
                connection.forceClose();
                connection = new MqttConnection(context, scheme, serverUri, timeout);
                connection.createConnectOptions();
                connection.createClient(serverUri);
            }
        }


        // The id is kept in preferences, so it keeps growing across processes. With nothing
        // stored, the default 1000 gives 1001; a stored 1000000 becomes 1000001, which exceeds the
        // cap and wraps back to 1000.
        closeMessageId = (preferences.getInt(closeHandlerKey, 1000) + 1);
        if (closeMessageId > 1000000) {
            closeMessageId = 1000;
        }

        preferences.putInt(closeHandlerKey, closeMessageId);
    }

    public MqttConnection getConnection() {
        return connection;
    }

    public static class MqttConnection {
        private Context context;

        /**
         * Holds the URI scheme, such as "ssl" or "tcp", which connect compares to choose between
         * restarting and rebuilding.
         */
        public String protocol;

        private String serverUri;

        private int connectionTimeout;

        private MqttAsyncClient client;         // Client Connector
        private MqttConnectOptions connectOptions;     // Client - Connection Option

        /**
         * Toggled between 0 and 1 by onFailure and reset to 0 on success.
         */
        public int retryCount = 0;

        /**
         * Replaced only by a non-null argument to start, so a later start(null) keeps the earlier
         * listener.
         */
        private ConnectionListener listener;

        private MqttConnection(Context context, String protocol, String serverUri, int timeout) {
            this.context = context;
            this.protocol = protocol;
            this.serverUri = serverUri;
            this.connectionTimeout = timeout;
        }

        /**
         * The static userId doubles as the MQTT client id, and MemoryPersistence keeps in-flight
         * state only in memory; if construction throws, client keeps its previous value.
         */
        private void createClient(String serverUri) {
            try {
                // serverURI ==> tcp://~~~~~ 형식
                client = new MqttAsyncClient(serverUri, userId, new MemoryPersistence());
            } catch (MqttException e) {
                Logger.error(e.toString());
            }
        }

        private void createConnectOptions() {
            connectOptions = new MqttConnectOptions();

            //-----------------------------------------------------------
            // set MQTT [ CA certification setting ].
            String tProtoSsl = "ssl";

            // For the "ssl" scheme, the key text stored in preferences is turned into a byte
            // stream and handed with its passphrase to SslUtil to build the socket factory.
            if (tProtoSsl.equals(this.protocol)) {
                try {

                    String cKey = AppPrefs.getString(context, "ssl_sign_key");
                    String cPass = AppPrefs.getString(context, "ssl_sign_pass");

                    InputStream tempStream = new ByteArrayInputStream(cKey.getBytes());

                    connectOptions.setSocketFactory(SslUtil.createSocketFactory(tempStream, cPass));
                } catch (Exception e) {
                    Logger.error("[[ ConnectInfo ]] " + e.getMessage());
                    // On any SSL setup failure the method returns here, so clean session, timeout,
                    // user name, password and version are left at the option defaults.
                    return;
                }
            }
            //-----------------------------------------------------------

            connectOptions.setCleanSession(true);

            // The clean session set above means the broker keeps no subscriptions between
            // connects, so onSuccess subscribes again every time; the timeout is in seconds, and
            // RestartReceiver passes 60.
            connectOptions.setConnectionTimeout(connectionTimeout);

            connectOptions.setUserName(userId);
            // getPassword reads the static set by connect, so connect must run before options are
            // built.
            connectOptions.setPassword(getPassword().toCharArray());   // password

            // In Paho, version 3 selects MQTT 3.1.
            connectOptions.setMqttVersion(3);
        }

        /**
         * Synchronized together with start, so threads cannot set the callback and connect on the
         * same client at once; when a disconnect has cleared the client, fresh options and a
         * client are built first.
         */
        private final synchronized void connectClient() {
            try {
                if (client == null) {
                    createConnectOptions();
                    createClient(serverUri);
                }

                // 콜백 설정
                client.setCallback(messageCallback);

                // 연결시도
                client.connect(connectOptions, userId, actionListener);
            } catch (MqttSecurityException cex) {
                Logger.error("[[ start ]] " + cex.getMessage());
            } catch (MqttException dex) {
                Logger.error("[[ start ]] " + dex.toString());
            }
        }

        private final IMqttActionListener actionListener = new IMqttActionListener() {

            @Override
            public void onSuccess(IMqttToken asyncActionToken) {
                try {
                    // The subscription is to the topic equal to the password, at QoS 1.
                    retryCount = 0;
                    /** pass qos 는 1 */
                    client.subscribe(getPassword(), 1);

                    if (listener != null) {
                        // Reports the shared static connection, which is the object
                        // RestartReceiver then arms the close timer on.
                        listener.onConnected(connection);
                    }

                } catch (MqttException dex) {
                    Logger.error("[[ onSuccess ]] " + dex.toString());
                }
            }

            @Override
            public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                if (exception != null) {
                    Logger.warn("[[ onFailure ]] currentUri:" +client.getCurrentServerURI() + " " + exception.toString());
                } else {
                    Logger.warn("[[ onFailure ]] currentUri:" +client.getCurrentServerURI());
                }

                try {
                    // Blocks the calling thread for two seconds before handling the failure.
                    Thread.sleep(2000);
                } catch (Exception cex) {
                }
                Logger.info("[[ onFailure ]] currentCnt(" + retryCount + ")");

                // Example: a first failure with retryCount 0 sets it to 1, and the next failure
                // sets it back to 0. Both paths call disconnect, which does nothing unless the
                // client reports connected, and neither path issues a new connect.
                if (1 > retryCount) {
                    retryCount += 1;

                    try {
                        disconnect();
                    } catch (Exception sex) {
                        Logger.warn("[[ onFailure ]] retryConnect: " + sex.getMessage());
                    }
                } else {
                    try {
                        retryCount = 0;
                        disconnect();
                    } catch (Exception e1) {
                        Logger.warn(e1.getMessage());
                    }
                }
            }
        };

        /** 메시지 콜백 */
        private final MqttCallback messageCallback = new MqttCallback() {

            /** publish subscribe 결과 전달 */
            @Override
            public void messageArrived(String topic, MqttMessage message) {
                if (message == null) {
                    Logger.warn("[[ messageArrived ]] message is empty");
                    return;
                }

                byte[] payload = message.getPayload();
                if (payload == null) {
                    Logger.warn("[[ messageArrived ]] message payload is empty");
                    return;
                }

                // The topic is ignored and the bytes are decoded with the platform default
                // charset; the text goes out in an explicit broadcast to PushReceiver under this
                // action and extra key.
                String messageBody = new String(payload);
                Intent sendIntent = new Intent(context, PushReceiver.class);
                sendIntent.setAction("org.mosquitto.android.mqtt.MSGRECVD");
                sendIntent.putExtra("org.mosquitto.android.mqtt.MSG", messageBody);
                context.sendBroadcast(sendIntent);
            }

            @Override
            public void connectionLost(Throwable cause) {
                // Only logs; nothing here reconnects or notifies the listener.
                if (cause != null) {
                    Logger.warn("[[ connectionLost ]]" + cause.toString());
                } else {
                    Logger.warn("[[ connectionLost ]]");
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        };

        public void cancelTimeout() {
            // Removes only the messages whose code equals the current closeMessageId.
            timerHandler.removeMessages(closeMessageId);
        }

        public void startTimeout(long timerMills) {
            // Adds a five-second margin: 60000 ms from RestartReceiver gives a 65000 ms delay
            // before disconnect.
            long endTime = timerMills + (5*1000);
            timerHandler.sendEmptyMessageDelayed(closeMessageId, endTime);
        }

        public final synchronized void start(ConnectionListener listener) {
            if (listener != null) {
                this.listener = listener;
            }
            connectClient();
        }

        /**
         * Used by the connect-failure path and the close timer. Only a connected client is
         * disconnected, with quiesce time 0; on success it is closed and cleared, so connectClient
         * will rebuild it, and the listener gets onClosed.
         */
        private void disconnect() {
            if (client == null) {
                Logger.warn("[[ disconnect ]] client is null");
                return;
            }

            boolean isConnect = client.isConnected();
            Logger.debug("[[ close ]] isConnect: " + isConnect);

            if (isConnect) {
                try {
                    client.disconnect(0, userId, new IMqttActionListener() {

                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Logger.info("[[ close, onSuccess ]] ");
                            try {
                                client.close();
                                Logger.debug("[[ close, isConnect ]] " + client.isConnected());
                            } catch (MqttException dex) {
                                Logger.warn("Client is not close: " + dex.getMessage());
                            } finally {
                                client = null;

                                if (listener != null) {
                                    listener.onClosed();
                                }
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Logger.info("[[ close, onFailure ]] ");
                        }
                    });
                } catch (MqttException dex) {
                    Logger.warn("[[ close ]] " + dex.toString());
                } catch (Exception e1) {
                }
            }
        }

        /**
         * Same teardown as disconnect but without notifying the listener; connect uses it when
         * switching to a different scheme.
         */
        private void forceClose() {
            if (client == null) {
                Logger.warn("[[ forceClose ]] client is null");
                return;
            }

            boolean isConnect = client.isConnected();
            Logger.debug("[[ close ]] isConnect: " + isConnect);

            if (isConnect) {
                try {
                    client.disconnect(0, userId, new IMqttActionListener() {

                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Logger.info("[[ close, onSuccess ]] ");
                            try {
                                client.close();
                            } catch (MqttException dex) { }
                            finally {
                                client = null;
                            }
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Logger.info("[[ close, onFailure ]] ");
                        }
                    });
                } catch (MqttException dex) {
                    Logger.warn("[[ forceClose ]] " + dex.toString());
                } catch (Exception e1) {}
            }
        }

        /**
         * Disconnects and, once that succeeds, reconnects the same client through connectClient; a
         * client that is not connected is reconnected at once. The client is neither closed nor
         * cleared here.
         */
        private void closeBeforeRestart() {
            if (client == null) {
                Logger.warn("[[ forceClose ]] client is null");
                return;
            }

            boolean isConnect = client.isConnected();
            Logger.debug("[[ beforeStopAfterRun ]] isConnect: " + isConnect);

            if (isConnect) {
                try {
                    client.disconnect(0, userId, new IMqttActionListener() {

                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            Logger.info("[[ beforeStopAfterRun, onSuccess ]] ");
                            connectClient();
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            Logger.info("[[ beforeStopAfterRun, onFailure ]] " + exception);
                        }
                    });
                } catch (MqttException dex) {
                    Logger.warn("[[ beforeStopAfterRun ]] " + dex.toString());
                } catch (Exception e1) {}
            } else {
                connectClient();
            }
        }

        /** 타이머 핸들러 */
        private Handler timerHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == closeMessageId) {
                    removeMessages(closeMessageId);
                    disconnect();
                }
            }
        };
    }
}
