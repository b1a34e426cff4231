package app.language.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.LanguageGroup;
import model.LanguageItem;

public class LanguageHelper {
	/**
	 * Trims the input and removes every apostrophe and comma. A null input throws
	 * NullPointerException.
	 */
	public String cleanInput(final String input) {
		return input.trim().replaceAll("'", "").replaceAll(",", "");
	}
	
	public String highlightSearchTerm(final String name, final String query) {
		// The char is turned into a one-character string below and replaced with an apostrophe
		// throughout the name.
		final char c = '"';
		// Only three forms of the query are matched: as typed, all lower case and all upper case.
		// They are matched in one pass, so the inserted tags are never matched again.
		// Each match is wrapped in bold coloured font tags that hold the query as typed.
		// Pattern.quote treats regex characters in the query literally, and quoteReplacement does
		// the same for $ and \. Example: name "Hindi" with query "Hin" gives <font
		// color=#b02429><b>Hin</b></font>di.
		return name.replaceAll(c + "", "'").replaceAll(Pattern.quote(query) + "|" + Pattern.quote(query.toLowerCase()) + "|" + Pattern.quote(query.toUpperCase()),
				Matcher.quoteReplacement("<font color=#b02429>" + "<b>" + query + "</b>" + "</font>"));
	}
	
	/**
	 * Adds two fixed groups only when the list starts empty, so repeated calls never add duplicate
	 * groups.
	 */
	public void populateLanguages(final ArrayList<LanguageGroup> languageGroupArrayList, final Context context,
	                       final int mode) {
		
		// populate only an empty list
		if (!languageGroupArrayList.isEmpty()) {
			return;
		}
		// Items keep insertion order. The leading numbers do not follow that order (Telugu, 15, is
		// third), so code must not treat position as the number.
		ArrayList<LanguageItem> languageItems = new ArrayList<>();
		languageItems.add(new LanguageItem(0, "English", "English"));
		languageItems.add(new LanguageItem(1, "Hindi", "हिंदी"));
		languageItems.add(new LanguageItem(4, "Arabic", "عربى"));
		// The first group's title comes from string resources; the second group's title is a fixed
		// string.
		languageGroupArrayList.add(new LanguageGroup(languageItems, context.getString(com.pridatec.android.sdk.R.string.language_first_group_title)));
		// A new list is required here, because adding to the old one would change the first
		// group's items too.
		languageItems = new ArrayList<>();
		languageItems.add(new LanguageItem(3, "Punjabi", "ਪੰਜਾਬੀ"));
		languageItems.add(new LanguageItem(5, "Bengali", "বাঙালি"));
		languageItems.add(new LanguageItem(15, "Telugu", "తెలుగు"));
		languageItems.add(new LanguageItem(6, "Marathi", "मराठी"));
		languageItems.add(new LanguageItem(7, "Tamil", "தமிழ்"));
		languageItems.add(new LanguageItem(8, "Urdu", "اردو"));
		languageItems.add(new LanguageItem(9, "Gujarati", "ગુજરાતી"));
		languageItems.add(new LanguageItem(10, "Kannada", "ಕನ್ನಡ"));
		languageItems.add(new LanguageItem(11, "Odia", "ଓରିୟା"));
		languageItems.add(new LanguageItem(12, "Malayalam", "മലയാളം"));
		languageItems.add(new LanguageItem(13, "Assamese", "অসমীয়া"));
		languageItems.add(new LanguageItem(14, "Maithili", "মৈথিলী"));
		languageGroupArrayList.add(new LanguageGroup(languageItems, "Indian"));
	}
	
	public void configureRecyclerView(final RecyclerView recyclerView, final int DEFAULT_RECYCLERVIEW_CACHE_SIZE, final boolean fixedLargeSize) {
		
		recyclerView.setItemViewCacheSize(DEFAULT_RECYCLERVIEW_CACHE_SIZE);
		// Passing true is valid only when adapter content changes never alter the RecyclerView's
		// own size.
		recyclerView.setHasFixedSize(fixedLargeSize);
		recyclerView.setDrawingCacheEnabled(true);
		recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
	}
	
}
