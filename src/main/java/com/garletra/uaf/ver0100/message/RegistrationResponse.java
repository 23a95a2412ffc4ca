/*
 * Holds the fields of a registration response for Gson; assertions starts as an empty list, so
 * callers can append one entry per registered authenticator without a null check.
 */
package com.garletra.uaf.ver0100.message;

import com.garletra.uaf.ver0100.types.AuthenticatorRegistrationAssertion;
import com.garletra.uaf.ver0100.types.OperationHeader;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Registration response sent to the server: header, final challenge params and one assertion per
 * registered authenticator.
 */
public class RegistrationResponse {
    @Expose
    public OperationHeader header;
    @Expose
    public String fcParams;
    @Expose
    public List<AuthenticatorRegistrationAssertion> assertions = new ArrayList<>();
}
