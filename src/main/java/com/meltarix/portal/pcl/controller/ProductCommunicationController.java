/*
 * Refreshes the locally stored product communication messages from a REST backend. The constructor
 * injects its dependencies and then builds a Retrofit client for the backend. A refresh downloads
 * all layers and checks each one against the device's app version, Android version, language,
 * device class, the current time and the given account id hashes. Based on that check and on the
 * stored copy of each layer, it saves, replaces or deletes messages in PCLDatabase.
 */
package com.meltarix.portal.pcl.controller;

import android.content.Context;
import android.os.Build;

import com.melletix.k9.BuildConfig;
import com.melletix.k9.R;
import com.meltarix.android.pgp.trinity.rest.JacksonConverter;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.network.RequestException;
import com.meltarix.portal.network.responses.PCLResponse;
import com.meltarix.portal.pcl.model.ProductCommunicationMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;

import timber.log.Timber;

/**
 * Downloads the product communication layer, different filters are applied to the layers that are downloaded.
 */
public class ProductCommunicationController {
    /**
     * Http client to use with retrofit
     */
    @Inject
    protected OkClient client;

    /**
     * Application context
     */
    @Inject
    protected Context context;

    /**
     * Database for storing PCL messages
     */
    @Inject
    protected PCLDatabase database;

    /**
     * Builder for PCL messages
     */
    @Inject
    protected PCLMessageBuilder messageBuilder;

    /**
     * Interface for REST PCL backend communication
     */
    private PCLBackendInterface pclBackendInterface;

    /**
     * Injection has to run first, because initRetrofitForPCL reads the injected client and
     * context.
     */
    public ProductCommunicationController() {
        ComponentProvider.getApplicationComponent().inject(this);

        initRetrofitForPCL();
    }

    /**
     * If the download fails, the list is empty and the stored messages are left unchanged.
     */
    public void refreshProductCommunicationLayers(List<String> hashedAccountIdList) {
        List<PCLResponse> layers = downloadLayers();
        processLayers(layers, hashedAccountIdList);
    }

    /**
     * The filter inputs are computed once and shared by every layer in this pass.
     */
    protected void processLayers(List<PCLResponse> downloadedLayers, List<String> hashedAccountIdList) {
        String appVersion = BuildConfig.VERSION_NAME;

        String languageCode = Locale.getDefault().getLanguage();
        int androidVersion = Build.VERSION.SDK_INT;

        String currentDeviceClass = context.getString(R.string.deviceclass);

        // The time is in seconds, for example 5000 ms becomes 5.
        long currentTimestamp = System.currentTimeMillis() / 1000L;

        for(PCLResponse response : downloadedLayers) {

            boolean validLayer = response.matchesFilter(appVersion, androidVersion, hashedAccountIdList, languageCode,
                                                        currentDeviceClass, currentTimestamp);

            // A valid, unsaved layer is saved, and a valid layer already saved but not yet shown
            // is rebuilt and saved again, which replaces the stored row. An invalid layer whose
            // saved copy was not shown is deleted. Once a message has been shown (shownAt > 0), it
            // is never overwritten or deleted here.
            ProductCommunicationMessage savedMessage = database.getMessage(response.getId());
            if(validLayer && savedMessage == null) {
                // only save the message if there is no saved message with the same id
                saveNewMessage(languageCode, response);

            } else if(validLayer && savedMessage != null) {
                // Always update message if it was not already shown
                if(savedMessage.getShownAt() <= 0) {
                    saveNewMessage(languageCode, response);
                }

            } else if(!validLayer && savedMessage != null) {
                if (savedMessage.getShownAt() <= 0) {
                    database.deleteMessage(savedMessage);
                }
            }
        }


    }

    private void saveNewMessage(String languageCode, PCLResponse response) {
        ProductCommunicationMessage message = messageBuilder.buildMessageFromResponse(response, languageCode);
        // When the builder returns null for a layer, nothing is stored for it.
        if(message != null) {
            database.saveMessage(message);
        }
    }


    private List<PCLResponse> downloadLayers() {
        List<PCLResponse> layers;
        try {
            // Runs synchronously on the calling thread; Retrofit and request errors become an
            // empty list.
            layers = pclBackendInterface.getProductCommunicationLayer();
        } catch (RetrofitError | RequestException e) {
            Timber.i(e, "Could not download JSON for PCL");
            layers = new ArrayList<>();
        }

        return layers;
    }

    private void initRetrofitForPCL() {
        // Uses the injected OkClient, the endpoint from the pclUpdateUrl string resource and
        // Jackson for JSON conversion.
        RestAdapter pclRetrofitAdapter = new RestAdapter.Builder()
                .setClient(client)
                .setEndpoint(getPCLEndpointUrl())
                .setConverter(new JacksonConverter())
                .build();

        pclBackendInterface = pclRetrofitAdapter.create(PCLBackendInterface.class);
    }

    private String getPCLEndpointUrl() {
        return context.getString(R.string.pclUpdateUrl);
    }

}
