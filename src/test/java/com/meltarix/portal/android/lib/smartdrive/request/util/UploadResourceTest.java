/*
 * Writes an UploadResource holding an UploadFile into a Parcel and reads it back through CREATOR.
 * It checks that the resource id, upload URI, file name, file path and the file's Base64 MD5 all
 * survive the round trip.
 */
package com.meltarix.portal.android.lib.smartdrive.request.util;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.meltarix.portal.android.lib.smartdrive.utils.UploadFile;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadResourceTest {

    @Test
    public void parcelRoundTripKeepsEveryField() {
        UploadResource resource = new UploadResource("resource/abc", "http://localhost/up?id=1", "a.txt",
                new UploadFile(new File("/tmp/x.txt"), "a.txt", "md5=="));

        Parcel parcel = Parcel.obtain();
        resource.writeToParcel(parcel, 0);
        // The write leaves the data position at the end, so it is rewound to 0 before
        // createFromParcel reads the fields back in order.
        parcel.setDataPosition(0);
        UploadResource read = UploadResource.CREATOR.createFromParcel(parcel);

        assertEquals("resource/abc", read.finalResourceId);
        assertEquals("http://localhost/up?id=1", read.uploadUri);
        assertEquals("a.txt", read.fileName);
        assertEquals(new File("/tmp/x.txt"), read.file);
        assertEquals("md5==", read.file.getBase64Md5());
    }
}
