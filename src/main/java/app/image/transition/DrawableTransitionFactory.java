package app.image.transition;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.transition.TransitionFactory;

/**
 * Chooses the transition by data source and builds at most one cross-fade per factory.
 */
public class DrawableTransitionFactory implements TransitionFactory<Drawable> {
	
	public final int duration;
	
	public final boolean crossFadeEnabled;
	
	public CrossFadeTransition crossFadeTransition;
	
	public DrawableTransitionFactory(int duration, boolean crossFadeEnabled) {
		this.duration = duration;
		this.crossFadeEnabled = crossFadeEnabled;
	}
	
	@Override
	public Transition<Drawable> build(DataSource dataSource, boolean isFirstResource) {
		// Images from the memory cache appear at once with no animation. Every other source gets
		// the shared cross-fade.
		return dataSource == DataSource.MEMORY_CACHE ? NoTransition.getNoTransition() : getDrawableTransition();
	}
	
	public final Transition<Drawable> getDrawableTransition() {
		// Built on first use and then reused, since the duration and flag passed to it never
		// change.
		if (crossFadeTransition == null) {
			crossFadeTransition = new CrossFadeTransition(duration, crossFadeEnabled);
		}
		return crossFadeTransition;
	}
	
	/**
	 * A factory class that produces a {@link DrawableTransitionFactory} that can create {@link
	 * CrossFadeTransition CrossFadeTransitions} for {@link Drawable Drawables}.
	 */
	public static class Builder {
		
		public final int duration;
		
		/**
		 * Starts false and is passed unchanged to build().
		 */
		public boolean crossFadeEnabled;
		
		/**
		 * Creates a new {@code Builder} with a default duration of 300 milliseconds.
		 */
		public Builder() {
			this(300 /* durationMillis */);
		}
		
		/**
		 * Creates a new {@code Builder} with the given duration value.
		 *
		 * @param durationMillis The duration that fade transitions should last.
		 */
		public Builder(int durationMillis) {
			duration = durationMillis;
		}
		
		/**
		 * Builds the {@link DrawableTransitionFactory}.
		 *
		 * @return A new {@link DrawableTransitionFactory}.
		 */
		public DrawableTransitionFactory build() {
			return new DrawableTransitionFactory(duration, crossFadeEnabled);
		}
	}
}
