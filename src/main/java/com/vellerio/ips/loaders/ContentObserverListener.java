/*
 * Declares one no-argument callback for implementers to be told content changed.
 */
package com.vellerio.ips.loaders;

public interface ContentObserverListener {
    void onContentChanged();
}
