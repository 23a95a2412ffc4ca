/*
 * Holds one process-wide factory for AsmSelectionUI objects; getInstance returns null until
 * setInstance is called.
 */
package com.dorrotro.android.client.appsdk;

public abstract class AsmSelectionUIFactory {

    private static AsmSelectionUIFactory mInstance;

    public static AsmSelectionUIFactory getInstance() {
        return mInstance;
    }

    public static void setInstance(AsmSelectionUIFactory inst) {
        mInstance = inst;
    };
    public abstract AsmSelectionUI createAsmSelectionUIInstance();
}
