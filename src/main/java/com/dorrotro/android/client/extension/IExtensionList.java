/*
 * Holds extensions keyed by id, so adding an existing id replaces the entry and a lookup returns
 * at most one extension.
 */
package com.dorrotro.android.client.extension;

import java.util.List;

/**
 * The extensions of one message, at most one per id.
 */
public interface IExtensionList {

    /**
     * @return the extension with this id, or null
     */
    IExtension getExtension(String id);

    /**
     * Adds the extension, replacing any with the same id.
     */
    void addExtension(String id, String data, boolean failIfUnknown);

    void removeExtension(String id);

    List<? extends IExtension> getExtensions();
}
