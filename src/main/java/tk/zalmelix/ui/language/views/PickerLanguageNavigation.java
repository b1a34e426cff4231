/*
 * Shows the searchable language list as a fragment, either filling an activity or inside a drawer,
 * and reports taps to a LanguageSelectionListener. newInstance packs the groups, the select flag
 * and the layout mode into arguments and sets the listener directly. onViewCreated creates the
 * helper, and loadArguments turns the arguments into groups and selection state before setupList
 * builds the list, the search box and the buttons. The isRoot flag of setupList decides whether
 * the fragment finishes a pick itself, by closing the drawer or the activity and wiring the
 * confirm button, or just forwards every tap and leaves closing to the listener. Search shows a
 * filtered copy of groups, and the full list returns when the box is emptied.
 */
package tk.zalmelix.ui.language.views;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.language.ui.AbstractLanguageSelectionListener;
import app.language.ui.LanguageHelper;
import app.language.ui.LanguageSelectionListener;

import com.pridatec.android.sdk.R;

import adapters.LanguageAdapter;

import model.LanguageGroup;
import model.LanguageItem;

import java.util.ArrayList;

public class PickerLanguageNavigation extends Fragment {

    public ArrayList<LanguageGroup> groups;
    /**
     * Created only when the arguments set select mode; the back button checks it for null before
     * asking for confirmation.
     */
    public ArrayList<LanguageItem> selected;
    /**
     * Cleaned search text, which setupList re-applies through the search box.
     */
    public String query = "";
    /**
     * When drawerLocked is set, closing the drawer unlocks it first; drawer, drawerToggle and
     * gravity are used only when a drawer is present.
     */
    public boolean selectMode, drawerLocked;
    public LanguageSelectionListener listener;
    public LanguageAdapter adapter;
    public LanguageHelper filter;
    public EditText searchInput;
    public boolean found;
    public DrawerLayout drawer;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * The side of the drawer passed to closeDrawer.
     */
    public int gravity = Gravity.START;
    public View rootView;

    public PickerLanguageNavigation() {
    }

    /**
     * The listener is held in a field, not in the arguments, so a fragment rebuilt from saved
     * state has none. The groups, the select flag and layoutMode survive in the bundle under
     * "data", "selecMode" and "mode".
     */
    public static PickerLanguageNavigation newInstance(
            final LanguageSelectionListener listener,
            final ArrayList<LanguageGroup> languageGroups,
            final int layoutMode, final boolean selecMode) {
        final PickerLanguageNavigation fragment = new PickerLanguageNavigation();
        final Bundle args = new Bundle();
        args.putParcelableArrayList("data", languageGroups);
        args.putBoolean("selecMode", selecMode);
        args.putInt("mode", layoutMode);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the drawer toggle in step with configuration changes when one exists.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts empty so populateLanguages has a list to fill when no groups were passed.
        groups = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Any arguments, which newInstance always sets, choose the drawer layout; a fragment
        // without arguments gets the plain layout, and loadArguments then builds nothing.
        if (getArguments() != null) {
            return inflater.inflate(R.layout.fragment_language_picker_drawer, container, false);
        } else {
            return inflater.inflate(R.layout.fragment_language_picker, container, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties groups, which loadArguments either copied or filled itself.
        clearGroups();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        filter = new LanguageHelper();
        loadArguments();
    }

    public void setListener(final LanguageSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * With a drawer, unlocks it if it is locked and closes it on the gravity side; without one,
     * finishes the host activity, so getActivity must still return it.
     */
    public final void closeDrawerOrFinish() {
        if (drawer != null) {
            if (drawerLocked) {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            drawer.closeDrawer(gravity);
        } else {
            getActivity().finish();
        }
    }

    public final void clearGroups() {
        if (groups != null) {
            groups.clear();
        }
    }

    /**
     * Does nothing without arguments, so no list and no listeners get wired.
     */
    public final void loadArguments() {
        if (getArguments() != null) {
            final ArrayList<LanguageGroup> languageGroups =
                    getArguments().getParcelableArrayList("data");
            if (languageGroups == null) {
                // No groups were passed, so the helper fills the empty list created in onCreate,
                // with the stored layout mode as its third argument.
                filter.populateLanguages(groups, getContext(),
                        getArguments().getInt("mode"));
            } else {
                // A copy: clearGroups at destroy must not empty the caller's list, which a
                // recreated host activity reads again from its intent.
                groups = new ArrayList<>(languageGroups);
            }

            selectMode = getArguments().getBoolean("selecMode");
            if (selectMode) {
                selected = new ArrayList<>();
            }
            // Always the root variant here, so the fragment forwards taps and never wires the
            // confirm button itself.
            setupList(true);
        }
    }

    public final void setupList(final boolean isRoot) {
        // Only a non-root list owns the confirm button, which sends the whole selection and closes
        // the drawer when there is one.
        if (!isRoot) {
            rootView.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    listener.multiModeData(selected);
                    if (drawer != null) {
                        if (drawerLocked) {
                            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        }
                        drawer.closeDrawer(gravity);
                    }
                }
            });
        }
        final RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        filter.configureRecyclerView(recyclerView, 20, true);
        adapter = new LanguageAdapter(groups, new AbstractLanguageSelectionListener() {
            public void singleModeData(final LanguageItem item) {
                super.singleModeData(item);
                if (selectMode) {
                    // Toggles by equals; for example, taps on A, B, A leave [B].
                    if (selected.indexOf(item) == -1) {
                        selected.add(item);
                    } else {
                        selected.remove(item);
                    }
                    // A non-root list shows the button only while something is picked. A root list
                    // instead reports each toggle, so the host can track the selection itself, as
                    // PickerLanguageActivity does.
                    if (!isRoot) {
                        if (selected.isEmpty()) {
                            rootView.findViewById(R.id.fab).setVisibility(View.GONE);
                        } else {
                            rootView.findViewById(R.id.fab).setVisibility(View.VISIBLE);
                        }
                    } else if (listener != null) {
                        listener.singleModeData(item);
                    }
                } else {
                    if (listener != null) {
                        listener.singleModeData(item);
                    }
                    // A root list leaves closing to the listener; otherwise the pick closes the
                    // drawer or the activity.
                    if (!isRoot) {
                        closeDrawerOrFinish();
                    }
                }
            }
        }, getContext(), selectMode);
        recyclerView.setAdapter(adapter);
        searchInput = rootView.findViewById(R.id.search_input);
        // Reused and refilled on every change, so the adapter always gets this same instance while
        // filtering.
        final ArrayList<LanguageGroup> filteredGroups = new ArrayList<>();
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Empty text, including text emptied by the clear icon or the back button, brings
                // back the full list and hides the clear icon.
                if (TextUtils.isEmpty(s)) {
                    query = "";
                    adapter.setItems(groups);
                    rootView.findViewById(R.id.clear_icon).setVisibility(View.GONE);
                } else {
                    query = filter.cleanInput(s.toString());
                    rootView.findViewById(R.id.clear_icon).setVisibility(View.VISIBLE);
                    filteredGroups.clear();
                    // keep only the groups that have at least one matching item
                    for (final LanguageGroup group : groups) {
                        final ArrayList<LanguageItem> items = new ArrayList<>();
                        for (final LanguageItem item : group.getItems()) {
                            // A case-sensitive substring match of the name against the cleaned
                            // query; matches are copied, so highlighting leaves the items in
                            // groups untouched.
                            if (item.getName().contains(query)) {
                                final LanguageItem languageItem = new LanguageItem(item.getId(), item.getName(), item.getCode());
                                languageItem.setSubtitle(item.getSubtitle());
                                found = true;
                                languageItem.setHighlightedName(filter.highlightSearchTerm(item.getName(), query));
                                items.add(languageItem);
                            }
                        }
                        // found is reset for each group, so only groups with a match appear, each
                        // with its own title and only the matching copies.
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

        rootView.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // The first press only empties the search. Once the box is empty, a pending multi
                // selection asks for confirmation before closing, and the positive answer discards
                // it without reporting.
                if (!TextUtils.isEmpty(searchInput.getText())) {
                    searchInput.setText("");
                    query = "";
                } else {
                    if (selectMode && selected != null && !selected.isEmpty()) {
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.language_picker_confirm_message)
                                .setCancelable(true)
                                .setPositiveButton(R.string.language_picker_positive, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialogNav, final int id) {
                                        dialogNav.dismiss();
                                        closeDrawerOrFinish();
                                    }
                                })
                                .setNegativeButton(R.string.language_picker_negative, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialogNav, final int id) {
                                        dialogNav.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        closeDrawerOrFinish();
                    }
                }
            }
        });
        rootView.findViewById(R.id.clear_icon).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                searchInput.setText("");
            }
        });
        // Shows the full list; a stored non-empty query then re-filters it through the watcher.
        adapter.setItems(groups);
        searchInput.setText(query);
    }
}
