package com.meltarix.portal.coms.rest.data;

/**
 * Root of the COMS data objects; declares no members.
 */
public abstract class OwnerDependable {
}
