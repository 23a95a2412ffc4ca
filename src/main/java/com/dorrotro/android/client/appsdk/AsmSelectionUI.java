package com.dorrotro.android.client.appsdk;

/**
 * A screen that lets the user choose the ASM, made by AsmSelectionUIFactory.
 */
public interface AsmSelectionUI {
}
