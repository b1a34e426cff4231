/*
 * Hosts the language list fragment as a full-screen activity and turns its taps into results for
 * the static listener. onCreate reads the groups, the select flag and the layout mode from the
 * intent. It places a PickerLanguageNavigation built from those values in the container and gives
 * it a listener of its own. In select mode that listener mirrors every toggle into selected and
 * shows the floating button only while something is picked; the button then hands the whole list
 * to the static listener and finishes. In single mode a tap is forwarded at once, and the activity
 * leaves through onBackPressed.
 */
package tk.zalmelix.ui.language.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.language.ui.AbstractLanguageSelectionListener;

import com.pridatec.android.sdk.R;

import model.LanguageGroup;
import model.LanguageItem;

import java.util.ArrayList;

public class PickerLanguageActivity extends AppCompatActivity {

    /**
     * Static, so it is set on the class before the activity starts rather than passed in the
     * intent; both result paths read it from here.
     */
    public static AbstractLanguageSelectionListener listener;
    public boolean selectMode;
    /**
     * Created only in select mode and null otherwise, which is what lets onBackPressed skip the
     * confirmation in single mode.
     */
    public ArrayList<LanguageItem> selected;
    public FloatingActionButton fab;

    @Override
    public void onBackPressed() {
        // Only a non-empty selection asks for confirmation; answering Yes drops it and finishes
        // without reporting anything to the listener.
        if (selected != null && !selected.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setMessage("Are you sure want to Go back, You will loose all your selection")
                    .setCancelable(true)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                            selected.clear();
                            finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<LanguageGroup> groups = getIntent().getParcelableArrayListExtra("data");
        setContentView(R.layout.activity_language_picker);
        // The key is spelled selecMode, the same spelling the fragment uses in its arguments, so a
        // caller must put the flag under exactly this key.
        selectMode = getIntent().getBooleanExtra("selecMode", false);
        if (selectMode) {
            selected = new ArrayList<>();
            fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    listener.multiModeData(selected);
                    finish();
                }
            });
        }


        final PickerLanguageNavigation pickerLanguageNavigation = PickerLanguageNavigation.newInstance(
                new AbstractLanguageSelectionListener() {
                    @Override
                    public void singleModeData(final LanguageItem item) {
                        super.singleModeData(item);
                        if (selectMode) {
                            // The fragment keeps its own selection and calls back on every tap, so
                            // a second tap on an equal item (compared by equals) removes it here
                            // as well, keeping both lists in step. For example, taps on A, B, A
                            // leave [B] with the button visible.
                            if (selected.indexOf(item) == -1) {
                                selected.add(item);
                            } else {
                                selected.remove(item);
                            }
                            if (selected.isEmpty()) {
                                fab.setVisibility(View.GONE);
                            } else {
                                fab.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (listener != null) {
                                listener.singleModeData(item);
                            }
                            // selected is null outside select mode, so this reaches the default
                            // back handling instead of the dialog.
                            onBackPressed();
                        }


                    }
                }, groups, getIntent().getIntExtra("mode", 0), selectMode);
        // Replaces the fragment restored from a saved state, which has no listener.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, pickerLanguageNavigation, "FragNav")
                .commit();
    }


}
