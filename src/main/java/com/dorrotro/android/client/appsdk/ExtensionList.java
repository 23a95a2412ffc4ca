package com.dorrotro.android.client.appsdk;

import com.dorrotro.android.client.extension.IExtensionList;

import java.util.ArrayList;
import java.util.List;

public class ExtensionList implements IExtensionList {
    private List<Extension> mExtensions;

    /**
     * Constructor with an empty extensions list.
     */
    public ExtensionList() {
        mExtensions = new ArrayList<>();
    }

    /**
     * Constructor with the given extensions list.
     * @param extensions - Initial extensions
     */
    public ExtensionList(List<Extension> extensions) {
        // The given list is used directly, not copied. getExtension and removeExtension tolerate a
        // null list.
        mExtensions = extensions;
    }

    /**
     * Finds an extension by its type ID.
     * @param id - Extensions type ID
     * @return the extension, or null if not found
     */
    @Override
    public Extension getExtension(String id) {
        if (mExtensions != null) {
            for (final Extension ext : mExtensions) {
                if (ext.getId().equals(id)) {
                    return ext;
                }
            }
        }

        return null;
    }

    /**
     * Adds an extension to the list.
     * @param id - Extensions type ID
     * @param data - Extension data
     * @param failIfNotProcessed - Whether the extension is mandatory.
     */
    @Override
    public void addExtension(String id, String data, boolean failIfNotProcessed) {
        // Keeps at most one extension per id. Re-adding an id replaces the old entry and moves it
        // to the end.
        removeExtension(id);
        if (mExtensions == null) {
            mExtensions = new ArrayList<>();
        }

        final Extension newExtension = new Extension();
        newExtension.id = id;
        newExtension.data = data;
        newExtension.fail_if_unknown = failIfNotProcessed;

        mExtensions.add(newExtension);
    }

    /**
     * Deletes an extension from the list.
     * @param id - Extensions type ID
     */
    @Override
    public void removeExtension(String id) {
        if (mExtensions != null) {
            for (final Extension ext : mExtensions) {
                if (ext.getId().equals(id)) {
                    mExtensions.remove(ext);
                    // Stopping right after remove is needed, because continuing the for-each loop
                    // over a modified ArrayList throws ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    /**
     * Get the list of extensions.
     * @return the extensions
     */
    @Override
    public List<Extension> getExtensions() {
        // Returns the live list, so changes made by callers affect this object.
        return this.mExtensions;
    }
}
