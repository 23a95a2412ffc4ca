/*
 * Gives read-only access to one extension's id, data string and fail-if-unknown flag.
 */
package com.dorrotro.android.client.extension;

/**
 * A UAF extension: id, data and whether it must be understood (fail_if_unknown).
 */
public interface IExtension {

    String getId();

    String getData();

    boolean isFailIfUnknown();
}
