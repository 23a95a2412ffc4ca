package com.dorrotro.android.client.asm.api.uaf;

import android.content.ComponentName;
import android.content.Context;

import com.dorrotro.android.client.asm.core.uaf.AsmActivity;
import com.dorrotro.android.client.asm.core.uaf.AsmFactory;

/**
 * The ASM embedded in this application, handed to the FIDO client in the same process. It is
 * found by name (UAFLocalASMCommunicationClient), so the class name and instance(Context) must stay.
 */
public class UafLocalAsmAgent implements IUafAsmBinder {
    private final Context mContext;

    private UafLocalAsmAgent(Context context) {
        mContext = context;
    }

    /**
     * The agent holds no state of its own, so each call gives one bound to the context passed.
     */
    public static UafLocalAsmAgent instance(Context context) {
        return new UafLocalAsmAgent(context.getApplicationContext());
    }

    @Override
    public IUafAsmApi getAsmApi() {
        return AsmFactory.createAsmInstance(mContext);
    }

    /**
     * The embedded ASM is named by its intent entry point, the same component other clients reach.
     */
    @Override
    public ComponentName getComponentName() {
        return new ComponentName(mContext, AsmActivity.class);
    }
}
