package app.loader.callbacks;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import com.bumptech.glide.request.target.Target;

/**
 * A callback that is notified of the result of a load.
 *
 * @param <R> The type of the resource that will be loaded.
 */
public interface LoadListener<R> {
  /**
   * Called when a load completes successfully.
   */
  boolean onResourceReady(R resource, Object model, Target<R> target, DataSource dataSource,
      boolean isAlternateCacheKey);

  /**
   * Called when a load fails.
   */
  boolean onLoadFailed(@Nullable GlideException e, Object model, Target<R> target,
      boolean isFirstResource);
}
