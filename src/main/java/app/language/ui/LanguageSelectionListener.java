/*
 * Declares two selection callbacks: one that receives a list of chosen languages and one that
 * receives a single language.
 */
package app.language.ui;

import java.util.ArrayList;

import model.LanguageItem;

public interface LanguageSelectionListener {
	void multiModeData(final ArrayList<LanguageItem> languageItems);
	
	void singleModeData(final LanguageItem languageItem);
	
}
