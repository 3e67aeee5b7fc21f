/*
 * Abstract base that re-declares execute; concrete actions extend it.
 */
package com.vellerio.ips.actions;

import android.content.Context;

public abstract class EventActionBase implements IEventAction {
    @Override
    public abstract void execute(Context context, Object... args);
}
