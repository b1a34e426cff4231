package app.image.transition;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

/**
 * Handles transitioning between an existing Drawable and a newly loaded resource.
 *
 * @param <R> The type of resource that will be displayed.
 */
public interface Transition<R> {
	
	/**
	 * Connects a Transition to the Drawable displayed in the View.
	 *
	 * @param current The newly loaded resource to be transitioned from the prior value.
	 * @param adapter The ViewAdapter used to access the existing Drawable.
	 * @return True if an animation was run, and false otherwise.
	 */
	boolean transition(R current, ViewAdapter adapter);
	
	/**
	 * Provides methods for getting and setting the Drawable displayed by a View.
	 */
	interface ViewAdapter {
		
		/**
		 * Returns the current Drawable being displayed in the View, or {@code null} if none is set.
		 */
		@Nullable
		Drawable getCurrentDrawable();
		
		/**
		 * Sets the given Drawable on the View.
		 *
		 * @param drawable The Drawable to set on the View.
		 */
		void setDrawable(Drawable drawable);
	}
}
