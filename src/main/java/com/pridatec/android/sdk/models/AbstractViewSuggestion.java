/*
 * Gson model for one suggestion entry nested in AbstractViewData.suggest, with public fields bound
 * to the JSON keys in their SerializedName annotations. Compared with the parent type it adds
 * content and lacks summary, token, name, botUrl and displayName, and it offers an all-fields
 * constructor for building entries in code. toString prints every field, showing missing values as
 * <null>.
 */
package com.pridatec.android.sdk.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AbstractViewSuggestion {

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
    @SerializedName("slug")
    @Expose
    public String slug;
    @SerializedName("type")
    @Expose
    public String type;
    @SerializedName("content")
    @Expose
    public String content;
    @SerializedName("m_url")
    @Expose
    public String mUrl;

    /**
     * Takes ten values in field declaration order; eight are Strings, so swapping two arguments
     * compiles and silently stores values in the wrong fields.
     */
    public AbstractViewSuggestion(Long dateLong, String url, String title, String subTitle, String image, String author,
                                  String slug, String type, String content, String mUrl) {
        super();
        this.dateLong = dateLong;
        this.url = url;
        this.title = title;
        this.subTitle = subTitle;
        this.image = image;
        this.author = author;
        this.slug = slug;
        this.type = type;
        this.content = content;
        this.mUrl = mUrl;
    }

    @Override
    public String toString() {
        // Output looks like ClassName@hexIdentityHash[dateLong=...,mUrl=...]; the final comma from
        // the mUrl append becomes the closing ']'.
        StringBuilder sb = new StringBuilder();
        sb.append(AbstractViewSuggestion.class.getName()).append('@')
                .append(Integer.toHexString(System.identityHashCode(this))).append('[');
        // dateLong is a boxed Long, so a missing JSON value stays null and prints as <null>
        // instead of 0.
        sb.append("dateLong").append('=').append(dateLong == null ? "<null>" : dateLong).append(',');
        sb.append("url").append('=').append(url == null ? "<null>" : url).append(',');
        sb.append("title").append('=').append(title == null ? "<null>" : title).append(',');
        sb.append("subTitle").append('=').append(subTitle == null ? "<null>" : subTitle).append(',');
        sb.append("image").append('=').append(image == null ? "<null>" : image).append(',');
        sb.append("author").append('=').append(author == null ? "<null>" : author).append(',');
        sb.append("slug").append('=').append(slug == null ? "<null>" : slug).append(',');
        sb.append("type").append('=').append(type == null ? "<null>" : type).append(',');
        sb.append("content").append('=').append(content == null ? "<null>" : content).append(',');
        sb.append("mUrl").append('=').append(mUrl == null ? "<null>" : mUrl).append(',');
        // replace the trailing separator with the closing bracket
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.setCharAt(sb.length() - 1, ']');
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

}
