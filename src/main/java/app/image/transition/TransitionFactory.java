package app.image.transition;

import com.bumptech.glide.load.DataSource;

/**
 * Picks the transition for a resource by where it was loaded from.
 *
 * @param <R> The type of resource that will be displayed.
 */
public interface TransitionFactory<R> {

    Transition<R> getTransition(DataSource dataSource, boolean isFirstResource);
}
