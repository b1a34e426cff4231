// Local stand-in for the chat-bot service the app talks to (not reachable here): its REST API, Parse
// server and MQTT broker, run on this machine. HTTPS on 127.0.0.1:443 (MockWebServer), MQTT on
// 127.0.0.1:8443 (Moquette) and a TCP listener on 127.0.0.1:53 for the app's online probe. The hosts
// the code names reach it through the JDK hosts file named by jdk.net.hosts.file (stubs/hosts); its
// self-signed certificate, valid for every name in that file, is written to the trust store named by
// javax.net.ssl.trustStore before the first use.
package localbackend;

import com.google.gson.JsonObject;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.Protocol;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.conscrypt.Conscrypt;

/**
 * One backend per JVM. Tests call {@link #start()} (idempotent), {@link #reset()} between cases and
 * read what the app sent through {@link #requests()} and {@link #conversations()}.
 */
public final class LocalBackend {

    /** The bot token the app's manifest names. */
    public static final String BOT_TOKEN = "bdcrictime-local-bot-token";

    static final int HTTPS_PORT = 443;
    static final int MQTT_PORT = 8443;
    static final int PROBE_PORT = 53;

    // A backend started by another class loader of this JVM (each Robolectric sandbox has its own)
    // leaves its stop action here, so the next start can free the ports.
    private static final String STOP_PROPERTY = "localbackend.stop";
    private static final String KEY_ALIAS = "localbackend-key";
    private static final String TRUST_ALIAS = "localbackend";

    // MockWebServer logs every request at INFO; kept here so the level set in open() holds
    private static final Logger WEB_LOG = Logger.getLogger(MockWebServer.class.getName());

    private static LocalBackend running;
    private static final Runnable STOP = LocalBackend::stop;

    private final Store store = new Store();
    private final Routes routes = new Routes(this, store);
    private MockWebServer web;
    private Server broker;
    private ServerSocket probe;

    private LocalBackend() {
    }

    public static synchronized void start() throws IOException {
        if (running != null) {
            return;
        }
        Object other = System.getProperties().get(STOP_PROPERTY);
        if (other instanceof Runnable) {
            ((Runnable) other).run();
        }
        LocalBackend backend = new LocalBackend();
        try {
            backend.open();
        } catch (IOException | RuntimeException e) {
            backend.close();
            throw e;
        }
        running = backend;
        System.getProperties().put(STOP_PROPERTY, STOP);
    }

    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
        System.getProperties().remove(STOP_PROPERTY, STOP);
    }

    /** Forgets users, messages, logs and recorded requests; the bot catalogue stays. */
    public static synchronized void reset() {
        running().store.clear();
        running().routes.clear();
    }

    /** The bot the app's token names, as the backend defines it (config included). */
    public static JsonObject bot() {
        return running().store.definition(BOT_TOKEN);
    }

    /** Signs the setup answer with another key (a forged config); null signs with the bot's token again. */
    public static void signSetupWith(String key) {
        running().store.signSetupWith(key);
    }

    /** The HTTPS requests received since the start or the last reset, oldest first. */
    public static List<RecordedRequest> requests() {
        return running().routes.requests();
    }

    /**
     * The stored conversation rows, oldest first: objectId, createdAt (ms), clientId (sender id), to
     * (user id), bot_token, incoming (true for what the device sent) and body (the message object).
     */
    public static List<JsonObject> conversations() {
        return running().store.conversations();
    }

    /**
     * Delivers a message from a bot to a device, as the bot's own server would: stores it and sends
     * the MQTT notice. Returns the conversation id.
     */
    public static String push(String botToken, String senderId, JsonObject message) {
        String id = running().store.push(botToken, senderId, message);
        running().notice(botToken, senderId, id);
        return id;
    }

    private static synchronized LocalBackend running() {
        if (running == null) {
            throw new IllegalStateException("LocalBackend is not started");
        }
        return running;
    }

    private void open() throws IOException {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});

        // Conscrypt serves TLS whichever provider is first: under Robolectric (Conscrypt first) the
        // JDK's own TLS classes fail to initialise.
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(certificate()).build();
        SSLContext tls;
        try {
            tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
            tls.init(new KeyManager[]{certificates.keyManager()}, new TrustManager[]{certificates.trustManager()}, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("localbackend: TLS", e);
        }
        WEB_LOG.setLevel(Level.WARNING);
        web = new MockWebServer();
        web.setProtocolNegotiationEnabled(false);
        web.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        web.useHttps(tls.getSocketFactory(), false);
        web.setDispatcher(routes);
        web.start(loopback, HTTPS_PORT);

        Properties config = new Properties();
        config.setProperty(IConfig.HOST_PROPERTY_NAME, loopback.getHostAddress());
        config.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(MQTT_PORT));
        config.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, "disabled");
        config.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        config.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        config.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(config), Collections.singletonList(new Sends()));

        probe = new ServerSocket();
        probe.setReuseAddress(true);
        probe.bind(new InetSocketAddress(loopback, PROBE_PORT));
        Thread accept = new Thread(this::answerProbes, "localbackend-probe");
        accept.setDaemon(true);
        accept.start();
    }

    private void close() {
        if (probe != null) {
            try {
                probe.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        if (broker != null) {
            broker.stopServer();
        }
        if (web != null) {
            try {
                web.shutdown();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private void answerProbes() {
        while (!probe.isClosed()) {
            try (Socket ignored = probe.accept()) {
                // a connection is all the probe asks for
            } catch (IOException e) {
                // closed by stop(), or a probe that went away
            }
        }
    }

    /** Tells the device on bots/<token>/<senderId> that conversation id is waiting for it. */
    void notice(String botToken, String senderId, String id) {
        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        JsonObject message = new JsonObject();
        message.add("data", data);
        JsonObject notice = new JsonObject();
        notice.add("message", message);
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName("bots/" + botToken + "/" + senderId)
                .qos(MqttQoS.AT_MOST_ONCE)
                .retained(false)
                .payload(Unpooled.copiedBuffer(notice.toString(), StandardCharsets.UTF_8))
                .build(), "localbackend");
    }

    /** Messages a device publishes on its bot topic ({"raw": jws}) are handled like the send url's. */
    private final class Sends extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "localbackend-sends";
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            String[] topic = msg.getTopicName().split("/");
            String raw = Store.string(Store.object(msg.getPayload().toString(StandardCharsets.UTF_8)), "raw");
            if (topic.length == 3 && "bots".equals(topic[0]) && !raw.isEmpty()) {
                try {
                    Store.Received received = store.receive(topic[1], raw);
                    notice(topic[1], topic[2], received.replyId);
                } catch (RuntimeException e) {
                    System.err.println("localbackend: dropped a message on " + msg.getTopicName() + ": " + e);
                }
            }
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            System.err.println("localbackend: broker error: " + error);
        }
    }

    /**
     * The server's key and certificate, kept in the trust store file with the certificate as a
     * trusted entry, so a second start (or another JVM) serves the certificate already trusted.
     */
    private static HeldCertificate certificate() throws IOException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        String type = System.getProperty("javax.net.ssl.trustStoreType", "PKCS12");
        Set<String> names = hostNames();
        try {
            if (path != null && new File(path).isFile()) {
                KeyStore keyStore = KeyStore.getInstance(type);
                try (InputStream in = new FileInputStream(path)) {
                    keyStore.load(in, password);
                }
                Certificate kept = keyStore.getCertificate(KEY_ALIAS);
                if (kept instanceof X509Certificate && keyStore.isCertificateEntry(TRUST_ALIAS)
                        && covers((X509Certificate) kept, names)) {
                    return new HeldCertificate(new KeyPair(kept.getPublicKey(),
                            (PrivateKey) keyStore.getKey(KEY_ALIAS, password)), (X509Certificate) kept);
                }
            }

            HeldCertificate.Builder builder = new HeldCertificate.Builder()
                    .commonName("localbackend")
                    .duration(3650, TimeUnit.DAYS)
                    .addSubjectAlternativeName("127.0.0.1");
            for (String name : names) {
                builder.addSubjectAlternativeName(name);
            }
            HeldCertificate held = builder.build();

            if (path != null) {
                KeyStore keyStore = KeyStore.getInstance(type);
                keyStore.load(null, password);
                keyStore.setKeyEntry(KEY_ALIAS, held.keyPair().getPrivate(), password,
                        new Certificate[]{held.certificate()});
                keyStore.setCertificateEntry(TRUST_ALIAS, held.certificate());
                File file = new File(path).getAbsoluteFile();
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    keyStore.store(out, password);
                }
            }
            return held;
        } catch (GeneralSecurityException e) {
            throw new IOException("localbackend: trust store " + path, e);
        }
    }

    private static boolean covers(X509Certificate certificate, Set<String> names)
            throws GeneralSecurityException {
        try {
            certificate.checkValidity(new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1)));
        } catch (CertificateException e) {
            return false;
        }
        Set<String> held = new LinkedHashSet<>();
        if (certificate.getSubjectAlternativeNames() != null) {
            for (List<?> entry : certificate.getSubjectAlternativeNames()) {
                held.add(String.valueOf(entry.get(1)));
            }
        }
        return held.containsAll(names);
    }

    /** Every name the JDK hosts file maps (the hosts the app's code names). */
    private static Set<String> hostNames() throws IOException {
        Set<String> names = new LinkedHashSet<>();
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null) {
            for (String line : Files.readAllLines(Paths.get(hosts), StandardCharsets.UTF_8)) {
                String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < fields.length; i++) {
                    names.add(fields[i].toLowerCase());
                }
            }
        }
        return names;
    }
}
