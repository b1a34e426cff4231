/*
 * Flattens the groups into one row list, where a String row is a group title and a LanguageItem
 * row is a language, so each position maps straight to a row and a view type. The constructor and
 * setItems both rebuild that list through fill, and setItems also tells the RecyclerView to redraw
 * every row. The checked set is kept apart from the rows and changes only on a tap, which is how
 * marks outlive a new list. Each bind reads the check state from that set, because holders are
 * reused for other rows.
 */
package adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.R;

import app.language.ui.LanguageSelectionListener;

import model.LanguageGroup;
import model.LanguageItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists language groups as a header row followed by the group's languages. A search result shows
 * its highlighted name. A tap hands the item to the listener; in multi mode the row also toggles
 * its check mark, and the marks stay across setItems so filtered and full lists agree.
 */
public class LanguageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * Mixed rows in group order: each group's title String, then that group's LanguageItem
     * entries. For example, group A with 2 items and group B with 1 give 5 rows: A, a1, a2, B, b1.
     */
    private final List<Object> rows = new ArrayList<>();
    /**
     * Marked items, matched by LanguageItem equals and hashCode. fill never touches this set, so a
     * mark made in a filtered list still shows when the same item comes back in the full list.
     */
    private final Set<LanguageItem> checked = new HashSet<>();
    private final LanguageSelectionListener listener;
    private final LayoutInflater inflater;
    private final boolean multiMode;

    public LanguageAdapter(final ArrayList<LanguageGroup> groups, final LanguageSelectionListener listener,
                           final Context context, final boolean multiMode) {
        this.listener = listener;
        this.inflater = LayoutInflater.from(context);
        this.multiMode = multiMode;
        fill(groups);
    }

    public void setItems(final ArrayList<LanguageGroup> groups) {
        fill(groups);
        notifyDataSetChanged();
    }

    /**
     * Clears first so a rebuild never appends to the old rows. A null list leaves zero rows, and a
     * group with null items adds only its header.
     */
    private void fill(final ArrayList<LanguageGroup> groups) {
        rows.clear();
        if (groups == null) {
            return;
        }
        for (final LanguageGroup group : groups) {
            rows.add(group.getTitle());
            if (group.getItems() != null) {
                rows.addAll(group.getItems());
            }
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // Any row that is not a LanguageItem counts as a header, which is the String title that
        // fill added.
        return rows.get(position) instanceof LanguageItem ? TYPE_ITEM : TYPE_HEADER;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderHolder(inflater.inflate(R.layout.item_language_group, parent, false));
        }
        return new ItemHolder(inflater.inflate(R.layout.item_language, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final Object row = rows.get(position);
        // The holder was created for the view type of this same position, so the casts below match
        // the row.
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).title.setText((String) row);
            return;
        }
        final ItemHolder itemHolder = (ItemHolder) holder;
        final LanguageItem item = (LanguageItem) row;
        // A search result's highlighted name is HTML and is rendered as styled text; without one,
        // the plain name is shown.
        if (item.getHighlightedName() != null) {
            itemHolder.name.setText(Html.fromHtml(item.getHighlightedName()));
        } else {
            itemHolder.name.setText(item.getName());
        }
        // Visibility is set in both branches because a reused holder may still carry the previous
        // row's state.
        if (TextUtils.isEmpty(item.getSubtitle())) {
            itemHolder.subtitle.setVisibility(View.GONE);
        } else {
            itemHolder.subtitle.setVisibility(View.VISIBLE);
            itemHolder.subtitle.setText(item.getSubtitle());
        }
        itemHolder.check.setVisibility(multiMode ? View.VISIBLE : View.GONE);
        // Read from the set on every bind so that a recycled holder does not keep another row's
        // mark.
        itemHolder.check.setChecked(checked.contains(item));
        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                if (multiMode) {
                    // Toggles the mark: remove returns false when the item was not marked, and
                    // only then is it added, so two taps on a row end where they started.
                    if (!checked.remove(item)) {
                        checked.add(item);
                    }
                    itemHolder.check.setChecked(checked.contains(item));
                }
                // The listener may be null; the tap then only toggles the mark.
                if (listener != null) {
                    listener.singleModeData(item);
                }
            }
        });
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderHolder(final View view) {
            super(view);
            title = view.findViewById(R.id.language_group_title);
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView subtitle;
        final CheckBox check;

        ItemHolder(final View view) {
            super(view);
            name = view.findViewById(R.id.language_name);
            subtitle = view.findViewById(R.id.language_subtitle);
            check = view.findViewById(R.id.language_check);
        }
    }
}
