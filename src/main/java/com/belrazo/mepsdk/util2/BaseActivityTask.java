/*
 * Marks tasks of which TaskQueue.addTask keeps only the newest waiting.
 */
package com.belrazo.mepsdk.util2;

public abstract class BaseActivityTask extends ActivityTask {}
