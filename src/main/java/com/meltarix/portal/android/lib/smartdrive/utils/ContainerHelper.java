package com.meltarix.portal.android.lib.smartdrive.utils;

import com.meltarix.portal.android.lib.smartdrive.SmartDriveCommunicator;
import com.meltarix.portal.android.lib.smartdrive.business.Contract;
import com.meltarix.portal.android.lib.smartdrive.business.ResourceType;
import com.meltarix.portal.android.lib.smartdrive.business.Userinfo;

/**
 * Define here everything that has anything to do with the special cases of container specific functions.
 */
public class ContainerHelper {

	/**
	 * A null key is always false. The aliases are fetched from SmartDriveCommunicator on every
	 * call.
	 */
	public static boolean isTrash(String resourceKey) {
		return resourceKey != null && resourceKey.equals(getAliases().getTrash());
	}

	public static boolean isRoot(String resourceKey) {
		return resourceKey != null && resourceKey.equals(getAliases().getRoot());
	}

	public static boolean isMount(String resourceKey) {
		return resourceKey != null && resourceKey.equals(getAliases().getMount());
	}

	/**
	 * Also false when the system folder has no alias key. A null resourceKey gives false through
	 * equals.
	 */
	public static boolean isSystemFolder(Contract.SystemFolder systemFolder, String resourceKey) {
		return getAliases().getResourceKey(systemFolder) != null
				&& getAliases().getResourceKey(systemFolder).equals(resourceKey);
	}

	/**
	 * @return the alias object
	 */
	private static Userinfo.Aliases getAliases() {
		return SmartDriveCommunicator.getAliases();
	}

	/**
	 * Same comparison as isMount, applied to a URI string instead of a resource key.
	 */
	public static boolean isMountUri(String uri) {
		return uri != null && uri.equals(getAliases().getMount());
	}

	public static boolean isContainer(ResourceType resourceType) {
		return ResourceType.CONTAINER == resourceType;
	}

	public static boolean isAliasContainer(ResourceType resourceType) {
		return ResourceType.ALIASCONTAINER == resourceType;
	}

	/**
	 * Returns if the given data setup describes a container which is worth showing to the user.
	 * 
	 * @return true if it is visible to the user, false otherwise
	 */
	public static boolean isBrowsable(ResourceType resourceType, String resourceKey) {

		// Any container whose key contains "temp" anywhere is hidden, e.g. "mytemplates".
		// resourceKey must not be null here.
		if (isContainer(resourceType) && !resourceKey.contains("temp")) {
			return true;
		}
		if (isAliasContainer(resourceType)) {
			// Whether an alias container is visible is decided entirely by its SystemFolder
			// mapping.
			Contract.SystemFolder systemFolder = Contract.SystemFolder.valueOfResourceKey(resourceKey);
			return systemFolder.isBrowsable();
		}
		return false;
	}

}
