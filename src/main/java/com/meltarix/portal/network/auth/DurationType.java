package com.meltarix.portal.network.auth;

/**
 * How long a requested login token stays valid.
 */
public enum DurationType {
    SESSION,
    PERMANENT
}
