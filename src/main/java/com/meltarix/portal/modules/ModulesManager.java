/*
 * Builds the mail, news and messenger modules, wraps each in a ModulesActionsVersioningAdapter,
 * and routes push registration, push messages and account removal to them. initModules must run
 * first: it fills the static module fields, then initializeModulesMap copies them into allModules,
 * used for sender-ID lookup, and orderedEnabledModules, used for everything else. The module
 * fields are static, so every instance shares them and sees the last values set. Before
 * initialization both lists are empty, so the push and account methods do nothing, while
 * getOrderedEnabledModules throws.
 */
package com.meltarix.portal.modules;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.melletix.k9.R;
import com.melletix.k9.modules.MailModule;
import com.melletix.k9.modules.ModuleType;
import com.melletix.k9.modules.ModulesActionsVersioningAdapter;
import com.melletix.k9.modules.ModulesManagerInterface;
import com.meltarix.portal.k9ui.utils.ConfigHandler;
import com.meltarix.portal.magazine.MagazineModule;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;

import java.util.ArrayList;
import java.util.List;

public class ModulesManager implements ModulesManagerInterface{

    /**
     * Set only after both lists are filled, so getOrderedEnabledModules never returns a half-built
     * list.
     */
    private boolean isInitialized;

    final List<ModulesActionsVersioningAdapter> orderedEnabledModules = new ArrayList<>(3);
    final List<ModulesActionsVersioningAdapter> allModules = new ArrayList<>(3);

    /**
     * These start as NULL_OBJECT, so calls made before initModules, or with messenger skipped,
     * reach that object instead of a null reference.
     */
    private static ModulesActionsVersioningAdapter mailModule = ModulesActionsVersioningAdapter.NULL_OBJECT;
    private static ModulesActionsVersioningAdapter messengerModule = ModulesActionsVersioningAdapter.NULL_OBJECT;
    private static ModulesActionsVersioningAdapter magazineModule = ModulesActionsVersioningAdapter.NULL_OBJECT;



    @Override
    public void initModules(Context appContext) {
        // Mail is always enabled, while news follows the config flag.
        mailModule = new ModulesActionsVersioningAdapter(new MailModule(), appContext, true, ModuleType.MAIL, "Mail", R.drawable.selector_ic_tab_mail);
        magazineModule = new ModulesActionsVersioningAdapter(new MagazineModule(), appContext, ConfigHandler.isMagazineEnabled(), ModuleType.NEWS_READER, "News", R.drawable.selector_ic_tab_magazine);
        // Messenger is never built on API level 15, where messengerModule stays NULL_OBJECT.
        // Elsewhere its enabled flag comes from the config, given whether the module reports it
        // should be in use.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            boolean isMessengerInUse = MessengerModule.INSTANCE.shouldModuleBeEnabled(appContext);
            boolean isMessengerModuleEnabled = ConfigHandler.isMessengerModuleEnabled(isMessengerInUse);
            messengerModule = new ModulesActionsVersioningAdapter(MessengerModule.INSTANCE, appContext, isMessengerModuleEnabled, ModuleType.MESSENGER, "Messenger", R.drawable.selector_ic_tab_messenger);
        }

        initializeModulesMap();
        isInitialized = true;

    }

    /**
     * The order is mail, news, messenger, and callers see the modules in that order. Disabled
     * modules go only into allModules, so mail always heads the enabled list.
     */
    private void initializeModulesMap(){
        orderedEnabledModules.add(mailModule);
        allModules.add(mailModule);
        if(magazineModule.isEnabled()){
            orderedEnabledModules.add(magazineModule);
        }
        allModules.add(magazineModule);
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if (messengerModule.isEnabled()) {
                orderedEnabledModules.add(messengerModule);
            }
            allModules.add(messengerModule);
        }
    }

    @Override
    public List<ModulesActionsVersioningAdapter> getOrderedEnabledModules() {
        if(!isInitialized){
            throw new RuntimeException("requested modules before they were initialized");
        }
        return orderedEnabledModules;
    }

    @Override
    public void registerAllModulesForPush(String registrationId) {
        for(ModulesActionsVersioningAdapter module: orderedEnabledModules){
            module.registerPush(registrationId);
        }
    }

    /**
     * Every module is asked for its sender ID, disabled ones included. Only non-empty IDs from
     * modules that support push are kept.
     */
    @Override
    public List<String> getGCMSenderIds(Context context) {
        List<String> senderIds = new ArrayList<>();
        for (ModulesActionsVersioningAdapter module: allModules){
            String getGCMSenderId = module.getGCMSenderId(context);
            if(module.isPushSupported() && !TextUtils.isEmpty(getGCMSenderId)){
                senderIds.add(getGCMSenderId);
            }
        }
        return senderIds;
    }

    @Override
    public boolean passPushMessageToAllModules(Intent pushMessage) {
        boolean isConsumed = false;
        if(pushMessage.hasExtra("type")) {
            for (ModulesActionsVersioningAdapter module : orderedEnabledModules) {
                String type = module.getSupportedGCMType();
                if(TextUtils.equals(type, pushMessage.getExtras().getString("type"))) {
                    module.handlePushMessage(pushMessage);
                    isConsumed = true;
                }
            }
        }
        return isConsumed;
    }

    @Override
    public boolean shouldMessengerBeEnabled(Context context) {
        return messengerModule.shouldModuleBeEnabled(context);
    }

    @Override
    public void removeAccount(String accountEmail) {

        for (ModulesActionsVersioningAdapter module: orderedEnabledModules) {
            module.accountDeleted(accountEmail);
        }

    }
}
