/*
 * Provides the two PCL objects: the database is a PCLSQLiteDatabase built from the Context and
 * handed out under its PCLDatabase type, and the message builder needs no input.
 */
package com.meltarix.portal.injection.modules;

import android.content.Context;

import com.meltarix.portal.pcl.controller.PCLDatabase;
import com.meltarix.portal.pcl.controller.PCLMessageBuilder;
import com.meltarix.portal.pcl.controller.PCLSQLiteDatabase;

import javax.inject.Singleton;

/**
 * Provides the storage and the parser of the product communication layer.
 */
public class PCLModule {

    @Singleton
    PCLDatabase providePCLDatabase(Context context) {
        return new PCLSQLiteDatabase(context);
    }

    @Singleton
    PCLMessageBuilder providePCLMessageBuilder() {
        return new PCLMessageBuilder();
    }
}
