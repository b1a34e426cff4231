/*
 * A chat message that serves as both the ChatKit message model and a stored record. getId,
 * getText, getUser, getCreatedAt and getImageUrl answer the IMessage and image content interfaces,
 * while the other fields carry bot data such as the bot token, payload, quick replies, elements
 * and buttons. Jackson fills it from JSON and ignores unknown keys. Unlike the Mappable models
 * beside it, it has no read or write of its own, and id is marked as its Nitrite key.
 */
package com.pridatec.android.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dizitart.no2.objects.Id;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements IMessage, MessageContentType.Image, MessageContentType, Serializable {

    @Id
    private String id;

    private String text;

    private Date createdAt;

    private Author author;

    private String category;

    private String botToken;

    private String payload;

    private String imageUrl;

    private int status;

    private boolean unread = false;

    /**
     * The underscore name matches the JSON key quick_replies, since Jackson derives the property
     * name from getQuick_replies and setQuick_replies.
     */
    private List<QuickReply> quick_replies = new ArrayList<>();

    /**
     * The lists start empty so callers can add to them without a null check, until a setter stores
     * null.
     */
    private List<Element> elements = new ArrayList<>();

    private List<Button> buttons = new ArrayList<>();

    public Message() {
    }

    public Message(String id) {
        this.id = id;
    }

    /**
     * ChatKit reads the sender through this method; it returns the same author object as
     * getAuthor.
     */
    @Override
    public Author getUser() {
        return author;
    }

    public Author getAuthor() {
        return author;
    }

    public String getBotToken() {
        return botToken;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    public List<Element> getElements() {
        return elements;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getImageUrl() {
        return imageUrl;
    }

    public String getPayload() {
        return payload;
    }

    public List<QuickReply> getQuick_replies() {
        return quick_replies;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String getText() {
        return text;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setBotToken(String botToken) {
        this.botToken = botToken;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setElements(List<Element> elements) {
        this.elements = elements;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setQuick_replies(List<QuickReply> quick_replies) {
        this.quick_replies = quick_replies;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }
}
