/*
 * Scheduled retry for delivery acknowledgements. Once the base class has a login, it injects its
 * dependencies and resends all pending acknowledgements, asking for a reschedule when that cannot
 * be done.
 */
package com.meltarix.portal.mobilemessenger.library.messaging;

import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.meltarix.portal.mobilemessenger.gateway.DatabaseConnection;
import com.meltarix.portal.mobilemessenger.library.communication.MessengerModule;
import com.meltarix.portal.mobilemessenger.library.utils.LogUtils;
import com.meltarix.portal.mobilemessenger.protocol.Protocol;

import java.io.IOException;

import javax.inject.Inject;

public class MessageDeliveredAcknowledgeTaskService extends BoundGcmTaskService {

    public static final String TAG = MessageDeliveredAcknowledgeTaskService.class.getSimpleName();

    @Inject
    DatabaseConnection<CursorLoader, Cursor> databaseConnection;
    @Inject
    Protocol protocol;

    @Override
    protected int doRunTask(TaskParams taskParams) {
        // Injection happens on each run rather than at creation, because the library component may
        // not exist yet; without it, the run is rescheduled.
        if (MessengerModule.INSTANCE.isLibComponentAvailable()) {
            MessengerModule.INSTANCE.getLibComponent().inject(this);
        } else {
            LogUtils.i(TAG, "Component unavailable");
            return GcmNetworkManager.RESULT_RESCHEDULE;
        }

        try {
            new MessageDeliveredAcknowledgementLogic(protocol, databaseConnection).acknowledgePendingMessages();
            return GcmNetworkManager.RESULT_SUCCESS;
        } catch (IOException e) {
            LogUtils.e(TAG, e.getLocalizedMessage(), e);
        }
        return GcmNetworkManager.RESULT_RESCHEDULE;
    }
}
