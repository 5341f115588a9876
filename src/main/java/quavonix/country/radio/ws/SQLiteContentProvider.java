/*
 * Abstract ContentProvider base that holds a per-thread Boolean flag.
 */
package quavonix.country.radio.ws;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    // per-thread flag
    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<>();
}
