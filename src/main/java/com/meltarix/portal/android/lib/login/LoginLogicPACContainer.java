package com.meltarix.portal.android.lib.login;

import com.meltarix.portal.android.lib.rest.PersonalAgentContext;

/**
 * The container a LoginLogic uses unless the caller supplies its own.
 */
public class LoginLogicPACContainer implements PACContainer {

    private volatile PersonalAgentContext pac;

    @Override
    public void setPAC(PersonalAgentContext pac) {
        this.pac = pac;
    }

    @Override
    public PersonalAgentContext getPAC() {
        return pac;
    }
}
