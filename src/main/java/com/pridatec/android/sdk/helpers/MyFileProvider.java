/*
 * Subclasses the androidx FileProvider and adds no behavior of its own.
 */
package com.pridatec.android.sdk.helpers;

import androidx.core.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
