/*
 * Contract for actions run with a context and positional arguments.
 */
package com.vellerio.ips.actions;

import android.content.Context;

public interface IEventAction {
    void execute(Context context, Object... args);
}
