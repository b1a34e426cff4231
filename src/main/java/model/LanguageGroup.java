/*
 * A Parcelable pairing a title with a list of LanguageItems. writeToParcel and the Parcel
 * constructor must keep the same field order, items then title.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A titled group of languages shown by the language pickers.
 */
public class LanguageGroup implements Parcelable {

    private ArrayList<LanguageItem> items;
    private String title;

    public LanguageGroup(final ArrayList<LanguageItem> items, final String title) {
        this.items = items;
        this.title = title;
    }

    /**
     * Reads items first, then title, matching writeToParcel. createTypedArrayList rebuilds each
     * item through LanguageItem.CREATOR and returns null when a null list was written.
     */
    protected LanguageGroup(final Parcel in) {
        items = in.createTypedArrayList(LanguageItem.CREATOR);
        title = in.readString();
    }

    public ArrayList<LanguageItem> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeTypedList writes each item through LanguageItem.writeToParcel; a null list is
        // written as a marker and read back as null.
        dest.writeTypedList(items);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LanguageGroup> CREATOR = new Creator<LanguageGroup>() {
        @Override
        public LanguageGroup createFromParcel(final Parcel in) {
            return new LanguageGroup(in);
        }

        @Override
        public LanguageGroup[] newArray(final int size) {
            return new LanguageGroup[size];
        }
    };
}
