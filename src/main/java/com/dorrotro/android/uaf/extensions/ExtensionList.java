/*
 * Holds the UAF extensions as a list that can be changed in place. Entries are looked up and
 * removed by id. Adding an id first drops an earlier entry with the same id. Two helpers add
 * entries with a fixed id and return the list so calls can be chained.
 */
package com.dorrotro.android.uaf.extensions;

import android.util.Base64;

import com.dorrotro.android.client.asm.api.uaf.json.Extension;
import com.dorrotro.android.client.extension.IExtensionList;
import com.dorrotro.android.client.utils.Charsets;

import java.util.ArrayList;
import java.util.List;

public class ExtensionList implements IExtensionList {
    private List<Extension> extensions;

    public ExtensionList() {
        this.extensions = new ArrayList<Extension>();
    }

    /**
     * Keeps the caller's list itself, so changes made here show in that list. With a null list the
     * lookups return null and removals do nothing, but addExtension throws on add.
     */
    public ExtensionList(List<Extension> extensions) {
        this.extensions = extensions;
    }

    public Extension getExtension(String id) {
        if (extensions != null) {
            for (Extension ext : extensions) {
                if (ext.getId().equals(id)) {
                    return ext;
                }
            }
        }
        return null;
    }

    public void addExtension(String id, String data, boolean fail_if_unknown) {
        // Removing first makes a repeated id replace the old entry instead of adding a second one,
        // though only the first match is removed.
        removeExtension(id);
        Extension ext = new Extension();
        ext.id = id;
        ext.data = data;
        ext.fail_if_unknown = fail_if_unknown;
        extensions.add(ext);
    }

    public void removeExtension(String id) {
        if (extensions != null) {
            for (Extension ext : extensions) {
                if (ext.getId().equals(id)) {
                    // Breaking right after remove stops the for-each iterator from stepping over
                    // the list it just changed.
                    extensions.remove(ext);
                    break;
                }
            }
        }
    }

    public List<Extension> getExtensions() {
        return extensions;
    }

    public ExtensionList addFallbackExtension(String url) {
        // The URL is UTF-8 encoded, then put into Base64 with the URL-safe alphabet, no line
        // breaks and no '=' padding; for example "ab" becomes "YWI".
        addExtension("dorrotro.fallback", new String(Base64.encode(url.getBytes(Charsets.utf8Charset), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), Charsets.utf8Charset), false);
        return this;
    }

    public ExtensionList addShowWhenLockedExtension() {
        // Carries an empty data string, so only the id is added.
        addExtension("dorrotro.showWhenLocked", "", false);
        return this;
    }
}
