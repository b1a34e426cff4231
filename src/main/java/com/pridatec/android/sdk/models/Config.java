/*
 * Holds a bot's remote configuration and moves it between two forms. Jackson fills the fields from
 * JSON keys such as bot_token and mqtt_server_url and skips keys it does not know. read and write
 * convert the object to and from a Nitrite Document under the same key names. read overwrites a
 * field only when its key is present, except mqtt_server_url and master, so defaults such as
 * enabled=true survive a partial document. write always emits the connection, map and flag entries
 * but leaves out empty send-message URL, user id and bot token values.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import text.StringUtils;

import java.io.Serializable;
import java.util.HashMap;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Config implements Mappable, Serializable {

    @JsonProperty("bot_token")
    private String botToken;

    @JsonProperty("firebase")
    private HashMap<String, String> firebaseConfig;

    @JsonProperty("parse")
    private HashMap<String, String> parseConfig;

    /**
     * Values are Object, unlike the String maps above, so billing entries can hold numbers,
     * booleans or nested structures as they arrive.
     */
    @JsonProperty("billing")
    private HashMap<String, Object> billingConfig;

    @JsonProperty("banned")
    private boolean banned;

    @JsonProperty("master")
    private boolean master;

    /**
     * Defaults to true, so a config built from JSON or a Document without this key counts as
     * enabled; the initializer runs in the no-arg constructor before any mapping.
     */
    @JsonProperty("enabled")
    private boolean enabled = true;

    @JsonProperty("premium")
    private boolean premium;

    @JsonProperty("mqtt_server_url")
    private String mqttServerUrl;

    @JsonProperty("wss_server")
    private String wssServer;

    @JsonProperty("send_message_url")
    private String sendMessageUrl;

    @JsonProperty("userId")
    private String userId;

    public Config() {
    }

    public HashMap<String, Object> getBillingConfig() {
        return billingConfig;
    }

    public String getBotToken() {
        return botToken;
    }

    public HashMap<String, String> getFirebaseConfig() {
        return firebaseConfig;
    }

    public String getMqttServerUrl() {
        return mqttServerUrl;
    }

    public HashMap<String, String> getParseConfig() {
        return parseConfig;
    }

    public String getSendMessageUrl() {
        return sendMessageUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getWssServer() {
        return wssServer;
    }

    public boolean isBanned() {
        return banned;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isMaster() {
        return master;
    }

    public boolean isPremium() {
        return premium;
    }

    @Override
    public void read(NitriteMapper mapper, Document document) {
        if(document != null) {
            // Set without a presence check, so an absent key stores null and replaces any earlier
            // value.
            setMqttServerUrl((String) document.get("mqtt_server_url"));

            if(document.containsKey("firebase")) {
                // The stored value must be a HashMap or the cast throws ClassCastException; the
                // raw type does not check that entries are Strings, so a wrong entry fails only
                // where it is later used as a String.
                setFirebaseConfig((HashMap) document.get("firebase"));
            }

            if(document.containsKey("parse")) {
                setParseConfig((HashMap) document.get("parse"));
            }

            if(document.containsKey("billing")) {
                setBillingConfig((HashMap) document.get("billing"));
            }

            // Read without a presence check, so the document must carry master: a missing key
            // gives null, and unboxing that for setMaster throws NullPointerException.
            setMaster((Boolean) document.get("master"));

            if(document.containsKey("premium")) {
                setPremium((Boolean) document.get("premium"));
            }

            if(document.containsKey("banned")) {
                setBanned((Boolean) document.get("banned"));
            }

            if(document.containsKey("enabled")) {
                setEnabled((Boolean) document.get("enabled"));
            }

            if(document.containsKey("wss_server")) {
                setWssServer((String) document.get("wss_server"));
            }

            if(document.containsKey("send_message_url")) {
                setSendMessageUrl((String) document.get("send_message_url"));
            }

            if(document.containsKey("userId")) {
                setUserId((String) document.get("userId"));
            }

            if(document.containsKey("bot_token")) {
                setBotToken((String) document.get("bot_token"));
            }
        }

    }

    public void setBanned(boolean banned) {
        this.banned = banned;
    }

    public void setBillingConfig(HashMap<String, Object> billingConfig) {
        this.billingConfig = billingConfig;
    }

    public void setBotToken(String botToken) {
        this.botToken = botToken;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setFirebaseConfig(HashMap<String, String> firebaseConfig) {
        this.firebaseConfig = firebaseConfig;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public void setMqttServerUrl(String mqttServerUrl) {
        this.mqttServerUrl = mqttServerUrl;
    }

    public void setParseConfig(HashMap<String, String> parseConfig) {
        this.parseConfig = parseConfig;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public void setSendMessageUrl(String sendMessageUrl) {
        this.sendMessageUrl = sendMessageUrl;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWssServer(String wssServer) {
        this.wssServer = wssServer;
    }

    @Override
    public Document write(NitriteMapper mapper) {
        final Document document = new Document();

        // These entries are written even when null, so a later read finds the key and restores
        // null instead of keeping the target's current value.
        document.put("mqtt_server_url", getMqttServerUrl());
        document.put("wss_server", getWssServer());
        document.put("firebase", getFirebaseConfig());
        document.put("parse", getParseConfig());
        document.put("master", isMaster());
        document.put("enabled", isEnabled());

        // Values that StringUtils.isEmpty rejects are left out entirely; read then finds no key
        // and keeps whatever the target object already holds.
        if(!StringUtils.isEmpty(getSendMessageUrl())) {
            document.put("send_message_url", getSendMessageUrl());
        }

        if(!StringUtils.isEmpty(getUserId())) {
            document.put("userId", getUserId());
        }

        if(!StringUtils.isEmpty(getBotToken())) {
            document.put("bot_token", getBotToken());
        }

        document.put("premium", isPremium());
        document.put("banned", isBanned());
        document.put("billing", getBillingConfig());
        // The bot token also goes under id, even when it was skipped as bot_token above, so a
        // Config with an empty token still gets an id entry holding that empty or null value.
        document.put("id", getBotToken());

        return document;
    }
}
