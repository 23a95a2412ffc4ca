/*
 * Implements IMatcher by launching PINActivity and waiting on
 * ActivityStarter.startActivityForResult, with a timeout argument of 60000. The chosen flow
 * travels as the ACTION ordinal in the intent. authenticate and register go through startFlow,
 * which checks the param type, converts the PinDatabase for the AAID and passes on the
 * show-when-locked extension. settings starts the MANAGE flow directly, and the remaining methods
 * return fixed answers.
 */
package com.dorrotro.android.client.asm.authui.pin;

import android.content.Context;
import android.content.Intent;

import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;

public class PINMatcher implements IMatcher {
    private static final String logTag = PINMatcher.class.getSimpleName();
    private static final Class activityClass = PINActivity.class;

    /**
     * PINActivity turns the integer extra back with values()[ordinal], so this order is shared
     * between both classes.
     */
    enum ACTION {
        ENROLL,
        REGISTER,
        IDENTIFY,
        MANAGE,
        MAX
    };

    private final Context context;

    public PINMatcher(Context context, ProtocolType type) {
        this.context = context;
    }

    @Override
    public MatcherOutParams authenticate(MatcherInParams inParams) {
        return startFlow(ACTION.IDENTIFY, inParams);
    }

    @Override
    public MatcherOutParams register(MatcherInParams inParams) {
        ACTION action;

        // With existing registrations the current PIN is checked (REGISTER); without them a new
        // PIN is created (ENROLL), and the stored PIN data for the AAID is erased first.
        if (inParams.hasRegistrations()) {
            action = ACTION.REGISTER;
        } else {
            action = ACTION.ENROLL;
        }

        if (action == ACTION.ENROLL) {
            new PinDatabase(context, inParams.getAAID()).eraseDatabase();
        }

        return startFlow(action, inParams);
    }

    @Override
    public MatcherSettingsOutParams settings(MatcherSettingsInParams inParams) {
        if (inParams == null) {
            Logger.e(logTag, "Invalid input params");
            return new MatcherSettingsOutParams(RESULT.ERRORAUTH);
        }

        final Intent intent = createIntent(ACTION.MANAGE);
        // Unlike startFlow, this path does no convert and no show-when-locked check.
        return (MatcherSettingsOutParams)ActivityStarter.startActivityForResult(context, intent, inParams, 60000);
    }

    @Override
    public boolean isUserIDValid(byte[] userID) {
        throw new UnsupportedOperationException();
    }

    @Override
    public EnrollState isUserEnrolled() {
        return EnrollState.UNAVAILABLE;
    }

    @Override
    public void cancel() {
    }

    @Override
    public MatcherDefinedParamsClassList getMatcherDefinedParamsClassList() {
         return new MatcherDefinedParamsClassList(UVTMatcherInParams.class, UVTMatcherOutParams.class, MatcherSettingsInParams.class, MatcherSettingsOutParams.class);
    }

    private MatcherOutParams startFlow(ACTION action, MatcherInParams inParams) {
        // Params of the wrong type are rejected before any activity starts.
        if (!(inParams instanceof UVTMatcherInParams)) {
            Logger.e(logTag, "Invalid input params, expected UVTMatcherInParams");
            return new UVTMatcherOutParams(RESULT.ERRORAUTH, null, null, null);
        }

        // Runs before every authenticate or register flow.
        new PinDatabase(context, inParams.getAAID()).convert();

        Intent intent = createIntent(action);

        if(inParams.getExtensions() != null) {
            for (IMatcher.Extension ext : inParams.getExtensions()) {
                // Only the first matching extension is needed; the loop stops there.
                if (ext.id.equals("dorrotro.showWhenLocked")) {
                    intent.putExtra(PINActivity.KEY_SHOW_WHEN_LOCKED, true);
                    break;
                }
            }
        }

        return (MatcherOutParams) ActivityStarter.startActivityForResult(context, intent, inParams, 60000);
    }

    private Intent createIntent(ACTION action) {
        final Intent intent = new Intent(context, activityClass);
        // NEW_TASK lets the activity start from a non-activity context; CLEAR_TOP removes any
        // activities above an existing PINActivity in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ACTION", action.ordinal());
        return intent;
    }

}
