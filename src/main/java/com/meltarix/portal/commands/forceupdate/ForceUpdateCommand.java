/*
 * An asynchronous command that passes its forceUpdate flag to the injected ForceUpdateController's
 * check method. It returns null, because the result type is Void.
 */
package com.meltarix.portal.commands.forceupdate;

import com.meltarix.portal.android.lib.forceupdate.ForceUpdateController;
import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.injection.ComponentProvider;

import javax.inject.Inject;

public class ForceUpdateCommand extends AsyncCommand<Void> {

    @Inject
    ForceUpdateController forceUpdateController;
    private boolean forceUpdate;

    public ForceUpdateCommand(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        // Injection runs in the constructor, so forceUpdateController is set before doCommand can
        // use it.
        ComponentProvider.getApplicationComponent().inject(this);
    }

    @Override
    protected Void doCommand() throws Exception {
        forceUpdateController.check(forceUpdate);
        return null;
    }
}
