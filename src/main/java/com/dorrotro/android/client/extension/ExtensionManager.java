/*
 * Passes both phases of extension handling to every processor in list order, so earlier processors
 * see the extensions, and any changes they make, before later ones.
 */
package com.dorrotro.android.client.extension;

import java.util.HashMap;
import java.util.List;

/**
 * Runs a set of extension processors, in the order given, over an operation's extensions.
 */
public class ExtensionManager {

    private final List<IExtensionProcessor> mProcessors;

    public ExtensionManager(List<IExtensionProcessor> processors) {
        mProcessors = processors;
    }

    public void start(IExtensionList extensions, HashMap<IExtensionProcessor.ExtProcParamKey, String> params) {
        for (IExtensionProcessor processor : mProcessors) {
            // A processor that throws stops the loop, and the processors after it are not run.
            processor.start(extensions, params);
        }
    }

    public void finish(IExtensionList extensions, HashMap<IExtensionProcessor.ExtProcParamKey, String> params) {
        for (IExtensionProcessor processor : mProcessors) {
            processor.finish(extensions, params);
        }
    }
}
