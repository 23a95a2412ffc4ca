/*
 * Base of the request messages: header starts as an empty OperationHeader, and each subclass
 * decides what isValid checks.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.OperationHeader;
import com.google.gson.annotations.Expose;

/**
 * Common part of the UAF request messages: the operation header.
 */
public abstract class UafRequest {
    @Expose
    public OperationHeader header = new OperationHeader();

    public abstract boolean isValid();
}
