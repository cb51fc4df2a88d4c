/*
 * Abstract ContentProvider base that holds a ThreadLocal Boolean, so each thread keeps its own
 * value.
 */
package net.mivorio.dev260045.app480537;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

	public SQLiteContentProvider() {
		super();
	}

}
