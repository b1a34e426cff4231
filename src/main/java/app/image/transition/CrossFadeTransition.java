/*
 * Replaces a view's drawable with a TransitionDrawable that fades from the drawable already shown
 * to the newly loaded one over the stored duration.
 */
package app.image.transition;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import com.bumptech.glide.request.transition.Transition;

public class CrossFadeTransition implements Transition<Drawable> {
	
	public final int duration;
	
	/**
	 * Passed to setCrossFadeEnabled; when false, the first layer stays drawn underneath while the
	 * second fades in over it.
	 */
	public final boolean crossFadeEnabled;
	
	public CrossFadeTransition(int duration, boolean crossFadeEnabled) {
		this.duration = duration;
		this.crossFadeEnabled = crossFadeEnabled;
	}
	
	@Override
	public boolean transition(Drawable current, Transition.ViewAdapter adapter) {
		Drawable previous = adapter.getCurrentDrawable();
		// A transparent placeholder keeps the two-layer array valid when the view shows nothing
		// yet, so the new image fades in from empty.
		if (previous == null) {
			previous = new ColorDrawable(Color.TRANSPARENT);
		}
		
		TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {previous, current});
		transitionDrawable.setCrossFadeEnabled(crossFadeEnabled);
		transitionDrawable.startTransition(duration);
		
		adapter.setDrawable(transitionDrawable);
		// Return true to indicate we've handled the transition ourselves.
		return true;
	}
}
