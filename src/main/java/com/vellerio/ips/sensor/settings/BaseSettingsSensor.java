/*
 * Holds the Context given at construction and turns the resource ids each subclass returns into
 * the title and description strings the interface needs. Subclasses supply the check and the
 * action. The two protected helpers launch a settings screen in a new task, either by action or by
 * explicit component.
 */
package com.vellerio.ips.sensor.settings;

import android.content.Context;
import android.content.Intent;

public abstract class BaseSettingsSensor implements ISettingsSensor {

    private Context mContext;

    public BaseSettingsSensor(Context context) {
        mContext = context;
    }

    @Override
    public String getTitle() {
        // Resolved on every call, so the text follows the current resources and locale.
        return mContext.getResources().getString(getTitleResId());
    }

    @Override
    public String getDescription() {
        return mContext.getResources().getString(getDescriptionResId());
    }

    protected void startActivity(String action) {
        Intent intent = new Intent(action);
        // setFlags replaces all flags, which on a fresh Intent is the same as adding NEW_TASK; the
        // new task lets a non-Activity context start the screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    protected void startActivity(String packageName, String className) {
        Intent intent = new Intent();
        intent.setClassName(packageName, className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    /**
     * Package-private, so only classes in this package can implement it; subclasses may widen it
     * to public.
     */
    abstract int getDescriptionResId();

    abstract int getTitleResId();

    protected Context getContext() {
        return mContext;
    }
}
