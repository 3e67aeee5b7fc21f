package com.vellerio.ips.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader base that caches the last result in mData and hands it back on restart.
 */
public abstract class AbstractSipsLoader<T> extends AsyncTaskLoader<T> {
    /**
     * Shared by all subclasses, so whitelist loads of any kind never run at the same time.
     */
    protected static final Object SYNC = new Object();

    protected T mData;

    public AbstractSipsLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(T data) {
        if (isReset() && data != null) {
            // An async query came in while the loader is stopped
            releaseResources(data);
            return;
        }

        T oldData = mData;
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // Only a replaced result is released, never the one just delivered.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        // Reloads when content changed or nothing is cached yet; cached data is still delivered
        // first.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();

        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);

        releaseResources(data);
    }

    private void releaseResources(T data) {
        // For a simple List, there is nothing to do. For something like a
        // Cursor, we would close it in this method. All resources associated
        // with the Loader should be released here.
    }
}
