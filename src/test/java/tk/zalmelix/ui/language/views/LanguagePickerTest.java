/*
 * Exercises the language picker in two hosts: the bottom sheet the launcher activity opens when no
 * language is stored, and PickerLanguageActivity built from intent extras. It also calls
 * LanguageHelper's input cleaning and highlight markup directly. Lists are read by forcing a
 * measure and layout of the RecyclerView, then mapping each child to its name, or to "# " plus the
 * title for a group row. Sheet picks are checked through Pridatec's stored language and the latest
 * toast, and activity picks through the static PickerLanguageActivity.listener. tearDown clears
 * that listener and the preferences and resets the SDK, so the next first-run sheet appears again.
 */
package tk.zalmelix.ui.language.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.activities.SingleBotActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.language.ui.AbstractLanguageSelectionListener;
import app.language.ui.LanguageHelper;
import localbackend.LocalBackend;
import model.LanguageGroup;
import model.LanguageItem;

/**
 * Job 7: the language sheet the bot screen shows on its first run (BaseActivity.showLangPicker),
 * its search, and PickerLanguageActivity with its fragment started from their extras.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguagePickerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> picks = new ArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalBackend.start();
    }

    @After
    public void tearDown() throws Exception {
        // The listener is static and would otherwise carry over into the next test.
        PickerLanguageActivity.listener = null;
        Pridatec.getSharedPreferences(app).edit().clear().commit(); // this host keeps them from test to test
        TestSupport.resetSdk();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher activity's first-run sheet (no language is stored yet). */
    private PickerLanguageBottom firstRunSheet() throws Exception {
        TestSupport.awaitSdk();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        SingleBotActivity activity = Robolectric.buildActivity(SingleBotActivity.class, launcher).setup().get();
        // Idling lets pending main-thread work run before the fragments are searched, so a sheet
        // added by a transaction is attached.
        idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PickerLanguageBottom) {
                return (PickerLanguageBottom) fragment;
            }
        }
        throw new AssertionError("no language sheet");
    }

    /** The names the list shows, group titles included, laid out as on a 1000 px high screen. */
    private static List<String> rows(RecyclerView list) {
        // A fixed 600 by 4000 px layout lets a short list lay out all its rows as children, so a
        // child's index equals its row in the returned list.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.language_name);
            // Group rows have no language_name view, so they are read from their title instead.
            rows.add(name != null ? name.getText().toString() : "# " + ((TextView) row.findViewById(R.id.language_group_title)).getText());
        }
        return rows;
    }

    private static View row(RecyclerView list, String name) {
        // The index found in rows is the child index, because both come from the same layout pass.
        int at = rows(list).indexOf(name);
        assertTrue(name + " is listed", at >= 0);
        return list.getChildAt(at);
    }

    @Test
    public void theFirstRunSheetStoresThePickedLanguage() throws Exception {
        PickerLanguageBottom sheet = firstRunSheet();
        assertTrue(sheet.getDialog().isShowing());
        RecyclerView list = sheet.view.findViewById(R.id.recycler_view);

        // The row is found by the name it shows; clicking it must store the code hi.
        row(list, "\u0939\u093f\u0902\u0926\u0940").performClick();
        idle();
        assertEquals("hi", Pridatec.getLanguage());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\u0939\u093f\u0902\u0926\u0940"));
        // After the pick the sheet is no longer added to its activity.
        assertFalse(sheet.isAdded());
    }

    @Test
    public void theSheetSearchKeepsMatchingGroupsCaseSensitivelyAndAPickFromItIsNamed() throws Exception {
        PickerLanguageBottom sheet = firstRunSheet();
        RecyclerView list = sheet.view.findViewById(R.id.recycler_view);
        EditText search = sheet.view.findViewById(R.id.search_input);
        List<String> all = rows(list);
        // The 10 rows include the group title rows.
        assertEquals(10, all.size());

        search.setText("Eng");
        // With "Eng", English stays in both groups, under the selected-language title and under
        // the full list's title.
        assertEquals(Arrays.asList("# Selected Language", "English", "# Select Language", "English"), rows(list));
        Spanned shown = (Spanned) ((TextView) list.getChildAt(1).findViewById(R.id.language_name)).getText();
        StyleSpan[] bold = shown.getSpans(0, shown.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        // Exactly one bold span is set, and it covers the matched text "Eng".
        assertEquals("Eng", shown.subSequence(shown.getSpanStart(bold[0]), shown.getSpanEnd(bold[0])).toString());

        search.setText("eng");
        // Matching is case-sensitive: "eng" matches no name, and groups left empty drop out along
        // with their titles.
        assertTrue(rows(list).isEmpty());

        search.setText("ng"); // typed in lower case: marked once, not again inside its own mark
        assertEquals("English", rows(list).get(1));
        shown = (Spanned) ((TextView) list.getChildAt(1).findViewById(R.id.language_name)).getText();
        assertEquals(1, shown.getSpans(0, shown.length(), StyleSpan.class).length);

        search.setText("");
        // Clearing the search restores the full list, titles included.
        assertEquals(all, rows(list));

        search.setText("Eng");
        row(list, "English").performClick();
        idle();
        assertEquals("en", Pridatec.getLanguage());
        // A pick from a filtered list is stored and announced just as a pick from the full list
        // is.
        assertEquals("Got it, Language is now set to English", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchInputAndHighlightRules() {
        LanguageHelper helper = new LanguageHelper();
        // Spaces around the input are trimmed and the apostrophe and comma are dropped, so "
        // O'Neil, " becomes "ONeil".
        assertEquals("ONeil", helper.cleanInput("  O'Neil, "));

        String mark = "<font color=#b02429><b>Hin</b></font>";
        // For Hindi with the query Hin, only the matched prefix is wrapped, and "di" follows
        // unmarked.
        assertEquals(mark + "di", helper.highlightSearchTerm("Hindi", "Hin"));
        // the lower- and upper-case forms are marked too, showing the query as typed
        assertEquals(mark + "DI " + mark + "di", helper.highlightSearchTerm("HINDI hindi", "Hin"));
        // Double quotes in the name come out as single quotes beside the marked match.
        assertEquals("<font color=#b02429><b>Say</b></font> 'hi'", helper.highlightSearchTerm("Say \"hi\"", "Say"));
    }

    @Test
    public void theActivityWithoutDataListsTheBuiltInLanguagesAndHandsOnOnePickFromASearch() throws Exception {
        // The listener must be set before the activity is built, because picks are handed to this
        // static field.
        PickerLanguageActivity.listener = new AbstractLanguageSelectionListener() {
            @Override
            public void singleModeData(LanguageItem item) {
                picks.add(item.getName());
            }
        };
        // Mode 0 with no data extra makes the activity list its built-in languages.
        Intent intent = new Intent(app, PickerLanguageActivity.class).putExtra("mode", 0);
        PickerLanguageActivity activity = Robolectric.buildActivity(PickerLanguageActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        List<String> rows = rows(list);
        // The first group's title comes from the language_first_group_title string resource.
        assertEquals("# " + app.getString(R.string.language_first_group_title), rows.get(0));
        assertTrue(rows.contains("# Indian"));

        ((EditText) activity.findViewById(R.id.search_input)).setText("Tam");
        // The search keeps only the Indian group, holding Tamil alone.
        assertEquals(Arrays.asList("# Indian", "Tamil"), rows(list));
        row(list, "Tamil").performClick();
        assertEquals(Arrays.asList("Tamil"), picks);
        // In single mode one pick is handed on and the activity finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theActivityInSelectModeRecreatedShowsItsButtonWhilePicksExistAndHandsThemOn() throws Exception {
        PickerLanguageActivity.listener = new AbstractLanguageSelectionListener() {
            @Override
            public void multiModeData(ArrayList<LanguageItem> items) {
                for (LanguageItem item : items) {
                    picks.add(item.getCode());
                }
            }
        };
        ArrayList<LanguageGroup> groups = new ArrayList<>();
        groups.add(new LanguageGroup(new ArrayList<>(Arrays.asList(new LanguageItem(0, "English", "en"),
                new LanguageItem(1, "Hindi", "hi"), new LanguageItem(8, "Urdu", "ur"))), "Languages"));
        Intent intent = new Intent(app, PickerLanguageActivity.class)
                .putParcelableArrayListExtra("data", groups).putExtra("selecMode", true);
        Bundle state = new Bundle(); // the first is destroyed and a new one made with its state, as on a rotation
        // The state is saved into the bundle before the first activity is destroyed, so the second
        // one is built from it.
        Robolectric.buildActivity(PickerLanguageActivity.class, intent).setup().saveInstanceState(state).pause().destroy();
        PickerLanguageActivity activity = Robolectric.buildActivity(PickerLanguageActivity.class, intent).setup(state).get();
        // After the restore there is one fragment, not a restored copy plus a new one.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View fab = activity.fab;

        row(list, "Hindi").performClick();
        assertEquals(View.VISIBLE, fab.getVisibility());
        row(list, "Hindi").performClick();
        // The button shows while at least one language is picked; a second click on Hindi unpicks
        // it and the button hides.
        assertEquals(View.GONE, fab.getVisibility());

        row(list, "Urdu").performClick();
        row(list, "English").performClick();
        fab.performClick();
        // Picks are handed on in click order, Urdu then English, as codes.
        assertEquals(Arrays.asList("ur", "en"), picks);
        assertTrue(activity.isFinishing()); // delivered picks are not offered for discarding
    }
}
