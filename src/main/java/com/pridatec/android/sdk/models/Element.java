/*
 * Describes an item with title, subtitle, image URL, action URL, buttons and an expanded flag, and
 * fills it from a Nitrite Document; Message keeps a list of these. Each stored button is a nested
 * Document handed to Button's own read with the same mapper. Jackson can fill the same fields from
 * JSON and ignores unknown keys.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dizitart.no2.Document;

import org.dizitart.no2.mapper.Mappable;
import org.dizitart.no2.mapper.NitriteMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Element implements Mappable, Serializable {

    private String title;

    private String imageUrl;

    private String subtitle;

    private String actionUrl;

    private boolean isExpanded;

    /**
     * Starts empty and non-null because read appends to it through getButtons; after
     * setButtons(null), reading a document with buttons throws NullPointerException.
     */
    private List<Button> buttons = new ArrayList<>();

    public String getActionUrl() {
        return actionUrl;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    @Override
    public void read(NitriteMapper mapper, Document document) {
        if(document != null) {
            // These four are set without presence checks, so a missing key clears the field to
            // null.
            setActionUrl((String) document.get("actionUrl"));
            setTitle((String) document.get("title"));
            setSubtitle((String) document.get("subtitle"));
            setImageUrl((String) document.get("imageUrl"));

            // Buttons are appended, not replaced: reading a document with two buttons into an
            // Element that already holds one leaves three. Each entry must be a Document or the
            // cast throws ClassCastException.
            if(document.containsKey("buttons")) {
                List buttons = (List) document.get("buttons");
                for(int i = 0; i < buttons.size(); i++) {
                    Button button = new Button();
                    button.read(mapper, (Document) buttons.get(i) );
                    getButtons().add(button);
                }
            }

            // A stored true (or the text "true") marks the element expanded; anything else,
            // including null, reads as false. Absence leaves the current value.
            if(document.containsKey("expanded")) {
                setExpanded(Boolean.valueOf(String.valueOf(document.get("expanded"))));
            }
        }
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Document write(NitriteMapper mapper) {
        return null;
    }
}
