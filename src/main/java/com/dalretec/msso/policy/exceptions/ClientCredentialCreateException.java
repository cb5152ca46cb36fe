package com.dalretec.msso.policy.exceptions;

import com.dalretec.msso.token.TokenServerException;

/**
 * The token server refused the client: its credentials must be created again.
 */
public class ClientCredentialCreateException extends TokenServerException {
    public ClientCredentialCreateException(int status, String error, String errorDescription) {
        super(status, error, errorDescription);
    }
}
