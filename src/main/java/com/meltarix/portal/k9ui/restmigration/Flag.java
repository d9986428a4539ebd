package com.meltarix.portal.k9ui.restmigration;

/**
 * The outcome of one migration step, kept in a holder so the step's parts can update it.
 */
class Flag {
    boolean result;
}
