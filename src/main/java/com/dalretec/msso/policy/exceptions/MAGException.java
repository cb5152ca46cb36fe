package com.dalretec.msso.policy.exceptions;

/**
 * A policy refused to let a request go to the gateway.
 */
public class MAGException extends Exception {
}
