/*
 * Shows a searchable language list in a bottom sheet and reports either a single tap or a set of
 * picked items to a LanguageSelectionListener. A caller chains setListener, setMultiMode and
 * configure before the sheet is shown. setupDialog then prepares the helper, inflates the layout
 * and hands it to initViews. initViews wires the list, the search box, the back and clear buttons
 * and, in multi mode, the confirm button. Typing rebuilds a filtered copy of the groups, which the
 * adapter shows in place of the full list until the box is emptied.
 */
package tk.zalmelix.ui.language.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.R;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.language.ui.AbstractLanguageSelectionListener;
import app.language.ui.LanguageHelper;
import app.language.ui.LanguageSelectionListener;

import adapters.LanguageAdapter;

import model.LanguageGroup;
import model.LanguageItem;

import java.util.ArrayList;

public class PickerLanguageBottom extends BottomSheetDialogFragment {

    /**
     * Created empty here so the sheet has a list before configure replaces it; clearGroups later
     * sets it to null.
     */
    public ArrayList<LanguageGroup> groups;
    /**
     * Exists only after setMultiMode(true); the multi-mode tap handler and the confirm button rely
     * on it, so that call must come before the sheet is shown.
     */
    public ArrayList<LanguageItem> selected;
    public boolean multiMode;
    public Context context;
    public LanguageSelectionListener listener;
    public View view;
    public LanguageAdapter adapter;
    /**
     * query holds the cleaned search text and outlives a rebuilt view, so initViews can re-apply
     * it; hint, when set, replaces the search box hint.
     */
    public String query = "", hint;
    public LanguageHelper filter;
    /**
     * Scratch flag of the filter loop: a match in a group sets it, and it is reset once that group
     * is added.
     */
    public boolean found;
    public EditText searchInput;
    /**
     * Passed as the third argument of populateLanguages in setupDialog.
     */
    public int theme = 0;

    public PickerLanguageBottom() {
        groups = new ArrayList<>();
        setStyle(STYLE_NORMAL, R.style.LanguagePickerTheme);
    }

    public PickerLanguageBottom setListener(final LanguageSelectionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Releases the data and the listener; after this the sheet has no groups to show and no one to
     * report to.
     */
    public void clearGroups() {
        if (groups != null) {
            groups.clear();
        }
        this.groups = null;
        listener = null;
    }

    /**
     * Needs filter, groups, context and, in multi mode, selected to be set already, as setupDialog
     * arranges.
     */
    public final void initViews(final View root) {
        if (multiMode) {
            root.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // Sends the whole accumulated selection and closes the sheet.
                    listener.multiModeData(selected);
                    dismiss();
                }
            });
        }
        final RecyclerView recyclerView = root.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        filter.configureRecyclerView(recyclerView, 20, true);
        adapter = new LanguageAdapter(groups, new AbstractLanguageSelectionListener() {
            public void singleModeData(final LanguageItem item) {
                super.singleModeData(item);
                if (multiMode) {
                    // Toggles by equals: a first tap adds the item and a second tap on an equal
                    // item removes it, and the button shows only while at least one item is
                    // picked.
                    if (selected.indexOf(item) == -1) {
                        selected.add(item);
                    } else {
                        selected.remove(item);
                    }
                    if (selected.isEmpty()) {
                        root.findViewById(R.id.fab).setVisibility(View.GONE);
                    } else {
                        root.findViewById(R.id.fab).setVisibility(View.VISIBLE);
                    }
                } else {
                    // The sheet is dismissed before the listener runs, so the listener sees it
                    // already closing.
                    dismiss();
                    if (listener != null) {
                        listener.singleModeData(item);
                    }

                }
            }
        }, context, multiMode);
        recyclerView.setAdapter(adapter);
        searchInput = root.findViewById(R.id.search_input);
        // The container around the search box is visible only while the box has focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View view, final boolean hasFocus) {
                if (hasFocus) {
                    root.findViewById(R.id.search_container).setVisibility(View.VISIBLE);
                } else {
                    root.findViewById(R.id.search_container).setVisibility(View.GONE);
                }

            }
        });
        // One list is reused across keystrokes: each change clears and refills it, so the adapter
        // receives the same instance every time.
        final ArrayList<LanguageGroup> filteredGroups = new ArrayList<>();
        if (hint != null) {
            searchInput.setHint(hint);
        }
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Empty input restores the full list, forgets the query and hides the clear icon.
                if (TextUtils.isEmpty(s)) {
                    query = "";
                    adapter.setItems(groups);
                    root.findViewById(R.id.clear_icon).setVisibility(View.GONE);
                } else {
                    // The result of cleanInput, not the raw text, is both matched and remembered.
                    query = filter.cleanInput(s.toString());
                    root.findViewById(R.id.clear_icon).setVisibility(View.VISIBLE);
                    filteredGroups.clear();
                    // keep only the groups that have at least one matching item
                    for (final LanguageGroup group : groups) {
                        final ArrayList<LanguageItem> items = new ArrayList<>();
                        for (final LanguageItem item : group.getItems()) {
                            // A plain case-sensitive substring test on the original name; for
                            // example, the query "ish" keeps "English" and "Spanish" and drops
                            // "French".
                            if (item.getName().contains(query)) {
                                // Matches are copied, so the items in groups are not changed by
                                // setHighlightedName. The copy carries id, name, code, subtitle and
                                // the highlighted name.
                                final LanguageItem languageItem = new LanguageItem(item.getId(), item.getName(), item.getCode());
                                languageItem.setSubtitle(item.getSubtitle());
                                found = true;
                                languageItem.setHighlightedName(filter.highlightSearchTerm(item.getName(), query));
                                items.add(languageItem);
                            }
                        }
                        // Groups with no match are left out entirely; a group with matches keeps
                        // its title and only the copied matching items.
                        if (found) {
                            filteredGroups.add(new LanguageGroup(items, group.getTitle()));
                            found = false;
                        }
                    }
                    adapter.setItems(filteredGroups);
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });
        root.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // The first press only clears the search, which also restores the full list
                // through the watcher; a press on an empty box closes the sheet.
                if (!TextUtils.isEmpty(searchInput.getText())) {
                    searchInput.setText("");
                    query = "";
                } else {
                    dismiss();
                }

            }
        });
        root.findViewById(R.id.clear_icon).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                searchInput.setText("");
            }
        });
        adapter.setItems(groups);
        // Re-applies a query kept from an earlier view: a non-empty one runs the watcher and
        // replaces the full list set just above with the filtered one.
        searchInput.setText(query);

    }

    public PickerLanguageBottom setMultiMode(final boolean multiMode) {
        this.multiMode = multiMode;
        if (multiMode) {
            selected = new ArrayList<>();
        }
        return this;
    }

    public PickerLanguageBottom configure(final Context context, final ArrayList<LanguageGroup> groups) {
        this.context = context;
        this.groups = groups;
        return this;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(final Dialog dialog, final int style) {
        super.setupDialog(dialog, style);
        // Helper creation and populateLanguages run only on the first call, while view is still
        // null; later calls reuse them and only inflate a fresh layout.
        if (view == null) {
            filter = new LanguageHelper();
            filter.populateLanguages(groups, context, theme);
        }
        view = View.inflate(getContext(), R.layout.bottom_language_picker, null);
        dialog.setContentView(view);
        initViews(view);
    }
}
