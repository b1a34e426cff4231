/*
 * Provides one shared transition that does nothing and one shared factory that always returns it;
 * the unchecked casts let these same instances serve any resource type, because transition never
 * uses its arguments.
 */
package app.image.transition;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.transition.TransitionFactory;

public class NoTransition<R> implements Transition<R> {
	
	/**
	 * Created once for the class; getNoTransition and NoTransitionFactory.build hand out this same
	 * object rather than new ones.
	 */
	public static final NoTransition<?> noTransition = new NoTransition<>();
	
	public static final TransitionFactory<?> noTransitionFactory = new NoTransitionFactory<>();
	
	@SuppressWarnings("unchecked")
	public static <R> Transition<R> getNoTransition() {
		return (Transition<R>) noTransition;
	}
	
	@SuppressWarnings("unchecked")
	public static <R> TransitionFactory<R> getNoTransitionFactory() {
		return (TransitionFactory<R>) noTransitionFactory;
	}
	
	@Override
	public boolean transition(R current, Transition.ViewAdapter adapter) {
		// Returning false signals that no transition was run.
		return false;
	}
	
	public static class NoTransitionFactory<R> implements TransitionFactory<R> {
		
		// The shared instance never touches its resource, so the cast is safe.
		@SuppressWarnings("unchecked")
		@Override
		public Transition<R> build(DataSource dataSource, boolean isFirstResource) {
			return (Transition<R>) noTransition;
		}
	}
}
