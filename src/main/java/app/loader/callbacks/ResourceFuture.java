package app.loader.callbacks;

import com.bumptech.glide.request.target.Target;

import java.util.concurrent.Future;

/**
 * A resource {@code Future} that can also be used as a target.
 *
 * @param <R> The type of the resource that will be loaded.
 */
public interface ResourceFuture<R> extends Future<R>, Target<R> { }
