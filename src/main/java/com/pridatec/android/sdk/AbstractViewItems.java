/*
 * Holds a process-wide, lazily created list of suggestions and a set of item strings, both public
 * and mutable. Callers reach it through getInstance, and reset discards it so the next call builds
 * a fresh, empty instance.
 */
package com.pridatec.android.sdk;

import com.pridatec.android.sdk.models.AbstractViewSuggestion;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AbstractViewItems {

    public List<AbstractViewSuggestion> suggestions;

    public HashSet<String> items;

    private static AbstractViewItems single_instance = null;

    private AbstractViewItems() {
        suggestions = new ArrayList<>();
        items = new HashSet<>();
    }

    public static AbstractViewItems getInstance() {
        if (single_instance == null)
            single_instance = new AbstractViewItems();

        return single_instance;
    }

    /**
     * Nulls the shared reference and also empties this object's collections, so a caller still
     * holding the old instance sees empty data.
     */
    public void reset() {
        single_instance = null;
        suggestions = new ArrayList<>();
        items = new HashSet<>();
    }
}
