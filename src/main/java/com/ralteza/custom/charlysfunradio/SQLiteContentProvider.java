package com.ralteza.custom.charlysfunradio;

import android.content.ContentProvider;

/**
 * Base implementation for an SQLiteContentProvider.
 */
public abstract class SQLiteContentProvider extends ContentProvider {
	/*
	 * Per-thread boolean flag.
	 */
	private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();
}
