package com.dalretec.msso.policy.exceptions;

/**
 * A policy found the MSSO state unfit for the request or its response.
 */
public class MssoStateException extends Exception {
}
