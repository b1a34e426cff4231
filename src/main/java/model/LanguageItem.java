/*
 * A Parcelable language entry. Equality and hashing use only the id and the code, so a copy
 * carrying a different display name or highlight still matches its source. The Parcel constructor
 * reads the five fields in the same order writeToParcel writes them.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One language row: an id, the name shown, the language code handed to the listener, an optional
 * subtitle, and, for search results, the name with the match marked up in HTML.
 */
public class LanguageItem implements Parcelable {

    private int id;
    private String name;
    private String code;
    private String subtitle;
    /**
     * Null unless the item came from a search. It is excluded from equals, like name and subtitle.
     */
    private String highlightedName;

    public LanguageItem() {
    }

    public LanguageItem(final int id, final String name, final String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    /**
     * The read order must match writeToParcel exactly; a swap would put the name into code and the
     * reverse.
     */
    protected LanguageItem(final Parcel in) {
        id = in.readInt();
        name = in.readString();
        code = in.readString();
        subtitle = in.readString();
        highlightedName = in.readString();
    }

    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    public String getHighlightedName() {
        return highlightedName;
    }

    public void setHighlightedName(final String highlightedName) {
        this.highlightedName = highlightedName;
    }

    /**
     * Id and code identify a language, so a search-result copy equals the item it was made from.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LanguageItem)) {
            return false;
        }
        final LanguageItem other = (LanguageItem) o;
        // Codes are compared null-safely. For example, (3, "German", "de") equals (3,
        // "<b>Ger</b>man", "de"), but not (4, "German", "de").
        return id == other.id && (code == null ? other.code == null : code.equals(other.code));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items share a hash. For example, id 2 with a
        // null code gives 31 * 2 + 0 = 62.
        return 31 * id + (code == null ? 0 : code.hashCode());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Written in the order the Parcel constructor reads them.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(subtitle);
        dest.writeString(highlightedName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LanguageItem> CREATOR = new Creator<LanguageItem>() {
        @Override
        public LanguageItem createFromParcel(final Parcel in) {
            return new LanguageItem(in);
        }

        @Override
        public LanguageItem[] newArray(final int size) {
            return new LanguageItem[size];
        }
    };
}
