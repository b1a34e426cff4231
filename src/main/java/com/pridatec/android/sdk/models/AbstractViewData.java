/*
 * Gson model for a content item: each public field is filled from the JSON key named in its
 * SerializedName annotation, and suggest holds a nested list of AbstractViewSuggestion objects.
 * Expose only matters when the Gson instance excludes fields lacking that annotation. toString
 * renders every field for logging, printing missing values as <null>.
 */
package com.pridatec.android.sdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AbstractViewData {

    @SerializedName("dateLong")
    @Expose
    public Long dateLong;
    @SerializedName("url")
    @Expose
    public String url;
    @SerializedName("title")
    @Expose
    public String title;
    @SerializedName("sub_title")
    @Expose
    public String subTitle;
    @SerializedName("image")
    @Expose
    public String image;
    @SerializedName("author")
    @Expose
    public String author;
    @SerializedName("summary")
    @Expose
    public String summary;
    @SerializedName("slug")
    @Expose
    public String slug;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("token")
    @Expose
    public String token;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("bot_url")
    @Expose
    public String botUrl;
    @SerializedName("displayName")
    @Expose
    public String displayName;
    @SerializedName("m_url")
    @Expose
    public String mUrl;
    /**
     * Starts null, so a payload without "suggest" leaves it null rather than an empty list;
     * callers must check before iterating.
     */
    @SerializedName("suggest")
    @Expose
    public List<AbstractViewSuggestion> suggest = null;

    @Override
    public String toString() {
        // Builds ClassName@hexIdentityHash[field=value,...] with fields in declaration order; for
        // an object whose fields are all null the result ends "...,mUrl=<null>,suggest=<null>]".
        StringBuilder sb = new StringBuilder();
        // identityHashCode is used, not hashCode, so two objects with equal fields still print
        // different hex ids.
        sb.append(AbstractViewData.class.getName()).append('@')
                .append(Integer.toHexString(System.identityHashCode(this))).append('[');
        sb.append("dateLong").append('=').append(dateLong == null ? "<null>" : dateLong).append(',');
        sb.append("url").append('=').append(url == null ? "<null>" : url).append(',');
        sb.append("title").append('=').append(title == null ? "<null>" : title).append(',');
        sb.append("subTitle").append('=').append(subTitle == null ? "<null>" : subTitle).append(',');
        sb.append("image").append('=').append(image == null ? "<null>" : image).append(',');
        sb.append("author").append('=').append(author == null ? "<null>" : author).append(',');
        sb.append("summary").append('=').append(summary == null ? "<null>" : summary).append(',');
        sb.append("slug").append('=').append(slug == null ? "<null>" : slug).append(',');
        sb.append("type").append('=').append(type == null ? "<null>" : type).append(',');
        sb.append("token").append('=').append(token == null ? "<null>" : token).append(',');
        sb.append("name").append('=').append(name == null ? "<null>" : name).append(',');
        sb.append("botUrl").append('=').append(botUrl == null ? "<null>" : botUrl).append(',');
        sb.append("displayName").append('=').append(displayName == null ? "<null>" : displayName).append(',');
        sb.append("mUrl").append('=').append(mUrl == null ? "<null>" : mUrl).append(',');
        // A non-null list prints through List.toString, which calls
        // AbstractViewSuggestion.toString on each element.
        sb.append("suggest").append('=').append(suggest == null ? "<null>" : suggest).append(',');
        // replace the trailing separator with the closing bracket
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.setCharAt(sb.length() - 1, ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }
}
