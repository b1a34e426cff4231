package com.pridatec.android.sdk.callbacks;

import retrofit2.Callback;

/**
 * Base of the app's Retrofit callbacks; each caller supplies both onResponse and onFailure.
 */
public abstract class CallbackWithRetry<T> implements Callback<T> {
}
