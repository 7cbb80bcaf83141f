/*
 * Subclasses the AndroidX FileProvider without adding or overriding any behaviour.
 */
package com.belrazo.binder;

import androidx.core.content.FileProvider;

public class MXFileProvider extends FileProvider {}
