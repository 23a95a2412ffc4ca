package com.dorrotro.android.client.asm.authui.pin.pinpad;

/**
 * Receives what the user does on the PIN pad.
 */
public interface PinManageProcess {

    /**
     * A PIN was entered.
     */
    void onEnter(String pin);

    /**
     * The user left the pad without entering a PIN.
     */
    void onCancel();

    /**
     * A key of the pad was pressed.
     */
    void onKeyDown();
}
