package com.dorrotro.android.client.asm.api.uaf;

import android.content.ComponentName;

/**
 * Gives an embedded ASM to the FIDO client: its JSON API and the component that names it.
 */
public interface IUafAsmBinder {

    IUafAsmApi getAsmApi();

    ComponentName getComponentName();
}
