/*
 * Collects a hashed account id for every configured account and hands the whole list to the
 * product-communication controller to refresh its layers. It then records through the config
 * handler that the update ran. The async command returns true whenever these steps finish without
 * throwing.
 */
package com.meltarix.portal.commands.pcl;

import com.melletix.k9.Account;
import com.melletix.k9.MailApplication;
import com.melletix.k9.Preferences;
import com.meltarix.portal.commands.AsyncCommand;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.k9ui.utils.MobsiManager;
import com.meltarix.portal.pcl.controller.ProductCommunicationController;

import java.util.ArrayList;
import java.util.List;

public class UpdatePCLCommand extends AsyncCommand<Boolean> {

    @Override
    protected Boolean doCommand() {

        Account[] accounts = Preferences.getPreferences(MailApplication.app).getAccounts();
        List<String> hashedAccountIdList = new ArrayList<>();

        for (Account account : accounts) {
            // One manager per account, keyed by its UUID, so the list keeps the order that
            // getAccounts returned.
            MobsiManager mobsiManager = new MobsiManager(account.getUuid());
            hashedAccountIdList.add(mobsiManager.getHashedAccountId());
        }

        ProductCommunicationController controller = new ProductCommunicationController();
        controller.refreshProductCommunicationLayers(hashedAccountIdList);
        new ConfigHandler(MailApplication.app, "").pclUpdateDone();

        return true;
    }
}
