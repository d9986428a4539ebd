/*
 * Checks that copyToInternalStorage copies the content behind a file Uri into the user's upload
 * resource cache directory. The returned UploadFile must keep the displayed name, the extension,
 * the exact bytes and a Base64 MD5 of them. A Uri to a file that does not exist throws
 * FileNotFoundException.
 */
package com.meltarix.portal.android.lib.smartdrive.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.meltarix.portal.android.lib.file.FileUtils;
import com.meltarix.portal.android.lib.smartdrive.business.UserId;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileImportHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final UserId user = new UserId("user-1");

    @Test
    public void copiesIntoTheUploadCacheWithNameAndMd5() throws Exception {
        byte[] content = "quarterly numbers\n".getBytes(StandardCharsets.UTF_8);
        File source = new File(context.getFilesDir(), "numbers.csv");
        Files.write(source.toPath(), content);

        UploadFile copy = FileImportHelper.copyToInternalStorage(context, user, Uri.fromFile(source));

        assertEquals("numbers.csv", copy.getDisplayedName());
        assertEquals(FileUtils.getUploadResourceCacheDirectory(context, user), copy.getParentFile());
        // The cached file's own name may differ from the displayed name; only the .csv extension
        // has to carry over.
        assertTrue(copy.getName().endsWith(".csv"));
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        // The expected hash is recomputed here as the MD5 of the source bytes, Base64-encoded with
        // NO_WRAP, so the helper must produce that exact encoding with no trailing newline.
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("MD5").digest(content), Base64.NO_WRAP), copy.getBase64Md5());
    }

    @Test(expected = FileNotFoundException.class)
    public void missingSourceFails() throws Exception {
        // gone.txt is never written, so opening its Uri fails before anything is copied.
        FileImportHelper.copyToInternalStorage(context, user, Uri.fromFile(new File(context.getFilesDir(), "gone.txt")));
    }
}
