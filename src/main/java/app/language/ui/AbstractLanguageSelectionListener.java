/*
 * Implements both selection callbacks as empty methods, so a subclass overrides only the mode it
 * needs.
 */
package app.language.ui;

import java.util.ArrayList;

import model.LanguageItem;

public abstract class AbstractLanguageSelectionListener implements LanguageSelectionListener {
	
	@Override
	public void multiModeData(final ArrayList<LanguageItem> languageItems){}
	
	@Override
	public void singleModeData(final LanguageItem languageItem){}
	
}
