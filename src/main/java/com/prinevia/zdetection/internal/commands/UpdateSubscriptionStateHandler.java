/*
 * Maps the server's subscription status to the internal SubscriptionState and passes the result to
 * ZDetectionInternal.notifySubscriptionChange.
 */
package com.prinevia.zdetection.internal.commands;

import android.content.Context;

import com.prinevia.protocol.zips.ZipsProto;
import com.prinevia.zdetection.internal.SubscriptionState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.commandcontracts.CommandHandler;
import com.prinevia.zdetection.utils.ZLog;

public class UpdateSubscriptionStateHandler implements CommandHandler
{
    @Override
    public ZipsProto.NativeCommand getCommand()
    {
        return ZipsProto.NativeCommand.COMMAND_UPDATE_SUBSCRIPTION_STATE;
    }

    @Override
    public void handle(Context context, ZipsProto.NativeCommandData nativeCommandData, String senderId)
    {
        ZLog.i("Running command: update subscription status");
        ZLog.i(" - Got state : ", nativeCommandData.getUpdateSubscriptionState().getState());
        SubscriptionState state;
        // Only SUBSCRIBED and TRIAL are mapped. Any other status returns early after the state has
        // been logged, so no notification is sent for it.
        if (nativeCommandData.getUpdateSubscriptionState().getState() == ZipsProto.SubscriptionStatus.SUBSCRIBED)
        {
            state = SubscriptionState.SUBSCRIBED;
        }
        else
        if (nativeCommandData.getUpdateSubscriptionState().getState() == ZipsProto.SubscriptionStatus.TRIAL)
        {
            state = SubscriptionState.TRIAL;
        }
        else
        {
            //not a valid state
            return;
        }
        // This line is reached only after one of the two mapped branches assigns state, so
        // notifySubscriptionChange never receives null.
        ZDetectionInternal.notifySubscriptionChange(state);
    }
}
