/*
 * Bot describes a bot in two formats: Jackson binds it from JSON, with image_url,
 * composer_disabled, menu and keywords mapped by JsonProperty and unknown keys ignored, while
 * Nitrite stores it through the Mappable read and write methods. write puts fields into a Document
 * under fixed keys and read pulls them back under the same keys, so the two key lists must stay in
 * step. The unread count uses the Document key "unread".
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pridatec.android.sdk.helpers.LogUtils;

import java.io.Serializable;
import java.util.List;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Bot implements Serializable, Mappable {

    /**
     * Jackson reads this from "image_url"; the Document uses the same key in both read and write.
     */
    @JsonProperty("image_url")
    private String imageUrl;

    private boolean featured;
    private String name;
    private int status;
    private String displayName;
    private String token;
    private String url;
    private Config config;
    private long created;
    private long updated;
    private String description;

    /**
     * Defaults to false and, in read, changes only when the Document has the key.
     */
    @JsonProperty("composer_disabled")
    private boolean composerDisabled = false;

    private Developer developer;

    @JsonProperty("menu")
    private List<Menu> menuOptions;

    @JsonProperty("keywords")
    private List<String> keywords;

    /**
     * read resets this to 0 when the Document has no "unread" key, unlike most other fields, which
     * keep their current values.
     */
    private int numberOfUnreadMessages = 0;


    public Config getConfig() {
        return config;
    }

    public long getCreated() {
        return created;
    }

    public String getDescription() {
        return description;
    }

    /**
     *
     * @return
     * The developer
     */
    public Developer getDeveloper() {
        return developer;
    }

    /**
     *
     * @return
     * The displayName
     */
    public String getDisplayName() {
        return displayName;
    }


    public String getImageUrl() {
        return imageUrl;
    }

    /**
     *
     * @return
     * The keywords
     */
    public List<String> getKeywords() {
        return keywords;
    }

    /**
     *
     * @return
     * The menuOptions
     */
    public List<Menu> getMenuOptions() {
        return menuOptions;
    }

    /**
     *
     * @return
     * The name
     */
    public String getName() {
        return name;
    }

    public int getNumberOfUnreadMessages() {
        return numberOfUnreadMessages;
    }

    /**
     *
     * @return
     * The status
     */
    public int getStatus() {
        return status;
    }

    /**
     *
     * @return
     * The token
     */
    public String getToken() {
        return token;
    }

    public long getUpdated() {
        return updated;
    }

    /**
     *
     * @return
     * The url
     */
    public String getUrl() {
        return url;
    }

    public boolean isComposerDisabled() {
        return composerDisabled;
    }

    public boolean isFeatured() {
        return featured;
    }

    @Override
    public void read(NitriteMapper mapper, Document document) {

        if (document != null) {

            // displayName and token are set without a containsKey check, so a Document lacking
            // them clears both to null; the fields below keep their current values when their key
            // is absent.
            setDisplayName((String)document.get("displayName"));
            setToken((String)document.get("token"));

            if (document.containsKey("url")) {
                setUrl((String) document.get("url"));
            }

            if (document.containsKey("image_url")) {
                setImageUrl((String)document.get("image_url"));
            }

            if (document.containsKey("status")) {
                // A value that is not an Integer throws ClassCastException out of read, and a
                // present key with a null value fails on unboxing, since neither is caught here.
                setStatus((Integer)document.get("status"));
            }

            if (document.containsKey("unread")) {
                setNumberOfUnreadMessages((Integer)document.get("unread"));
            }
            else {
                setNumberOfUnreadMessages(0);
            }

            if (document.containsKey("developer")) {
                setDeveloper((Developer) document.get("developer"));
            }

            if (document.containsKey("keywords")) {
                try {
                    // The generic cast is unchecked, so only a value that is not a List fails
                    // here; element types are not checked, and a failure is printed with the field
                    // left as it was.
                    setKeywords((List<String>) document.get("keywords"));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (document.containsKey("menu")) {
                try {
                    setMenuOptions((List<Menu>)document.get("menu"));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (document.containsKey("description")) {
                setDescription((String) document.get("description"));
            }

            if (document.containsKey("composer_disabled")) {
                // Going through String.valueOf accepts a Boolean or a String: "true" in any case
                // gives true, while null becomes "null" and gives false.
                setComposerDisabled(Boolean.valueOf(String.valueOf(document.get("composer_disabled"))));
            }

            if (document.containsKey("config")) {
                setConfig((Config)document.get("config"));
            }

            if (document.containsKey("featured")) {
                setFeatured(Boolean.valueOf(String.valueOf(document.get("featured"))));
            }

            if (document.containsKey("name")) {
                setName((String) document.get("name"));
            }

            // The outer catch means a failure on created also skips updated: for created = "abc",
            // parseLong throws NumberFormatException, which the inner ClassCastException handler
            // does not catch, so control jumps to the outer handler and updated is never read.
            try {
                if (document.containsKey("created")) {

                    try {
                        // Parsing the text form accepts a stored Long, Integer or numeric String,
                        // e.g. Integer 42 becomes "42" and parses to 42L, whereas a Double prints
                        // with a decimal point and fails.
                        setCreated(Long.parseLong(String.valueOf(document.get("created"))));
                    }
                    catch (ClassCastException ex) {
                        LogUtils.w("Bot", ex.getMessage());
                    }

                }

                if (document.containsKey("updated")) {
                    try {
                        setUpdated(Long.parseLong(String.valueOf(document.get("updated"))));
                    }
                    catch (ClassCastException ex) {
                        LogUtils.w("Bot", ex.getMessage());
                    }
                }
            }
            catch (Exception ex) {
                LogUtils.w("Bot", ex.getMessage());
            }
        }
    }

    public void setComposerDisabled(boolean composerDisabled) {
        this.composerDisabled = composerDisabled;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     *
     * @param developer
     * The developer
     */
    public void setDeveloper(Developer developer) {
        this.developer = developer;
    }

    /**
     *
     * @param displayName
     * The displayName
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     *
     * @param keywords
     * The keywords
     */
    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    /**
     *
     * @param menuOptions
     * The menuOptions
     */
    public void setMenuOptions(List<Menu> menuOptions) {
        this.menuOptions = menuOptions;
    }

    /**
     *
     * @param name
     * The name
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setNumberOfUnreadMessages(int numberOfUnreadMessages) {
        this.numberOfUnreadMessages = numberOfUnreadMessages;
    }

    /**
     *
     * @param status
     * The status
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     *
     * @param token
     * The token
     */
    public void setToken(String token) {
        this.token = token;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    /**
     *
     * @param url
     * The url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Always writes the eight keys token through description, even when null, plus the two
     * booleans and two timestamps; keywords, menu, config and developer are added only when
     * non-null, so reading the Document back leaves those fields untouched.
     */
    @Override
    public Document write(NitriteMapper mapper) {
        Document document = new Document();

        // write all the values
        document.put("token", getToken());
        document.put("displayName", getDisplayName());
        document.put("url", getUrl());
        document.put("image_url", getImageUrl());
        document.put("name", getName());
        // status and unread are boxed to Integer here, matching the Integer casts in read.
        document.put("status", getStatus());
        document.put("unread", getNumberOfUnreadMessages());
        document.put("description", getDescription());
        if (getKeywords() != null) {
            document.put("keywords", getKeywords());
        }

        if (getMenuOptions() != null) {
            document.put("menu", getMenuOptions());
        }

        if (getConfig() != null) {
            document.put("config", getConfig());
        }

        if (getDeveloper() != null) {
            document.put("developer", getDeveloper());
        }

        // Booleans and timestamps are stored as boxed Java values, which the String.valueOf
        // conversions in read accept.
        document.put("composer_disabled", isComposerDisabled());
        document.put("featured", isFeatured());
        document.put("created", getCreated());
        document.put("updated", getUpdated());


        return document;
    }
}
