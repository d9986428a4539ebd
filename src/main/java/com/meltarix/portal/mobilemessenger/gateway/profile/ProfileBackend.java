/*
 * Declares the profile operations a backend offers: updating a profile, fetching one by ID and
 * version, and exchanging lists of profile versions, each able to fail with IOException.
 */
package com.meltarix.portal.mobilemessenger.gateway.profile;

import com.meltarix.portal.mobilemessenger.protocol.JuidWithVersionTO;
import com.meltarix.portal.mobilemessenger.protocol.ProfileTO;
import com.meltarix.portal.mobilemessenger.protocol.ProfileUpdateTO;

import java.io.IOException;
import java.util.List;

public interface ProfileBackend {
	ProfileTO updateProfile(ProfileUpdateTO profileUpdate) throws IOException;

	ProfileTO getProfile(JuidWithVersionTO juid) throws IOException;

	List<JuidWithVersionTO> getProfileVersions(List<JuidWithVersionTO> profileTOs) throws IOException;
}
