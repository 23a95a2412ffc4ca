/*
 * Holds the fields of an authentication response for Gson; assertions starts as an empty list, so
 * callers can append one entry per authenticator without a null check.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.AuthenticatorSignAssertion;
import com.garletra.uaf.ver0100.types.OperationHeader;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Authentication response sent to the server: header, final challenge params and one signed
 * assertion per authenticator used.
 */
public class AuthenticationResponse {
    @Expose
    public OperationHeader header;
    @Expose
    public String fcParams;
    @Expose
    public List<AuthenticatorSignAssertion> assertions = new ArrayList<>();
}
