package com.meltarix.portal.android.lib.login;

import com.meltarix.portal.android.lib.rest.PersonalAgentContext;

/**
 * Holds the service context (PACS) that a login fetched.
 */
public interface PACContainer {

    void setPAC(PersonalAgentContext pac);

    PersonalAgentContext getPAC();
}
