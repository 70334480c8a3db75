package com.alvolor.helpchatter;
import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.robolectric.Shadows.shadowOf;
@RunWith(RobolectricTestRunner.class)
public class DebugH4Test {
    @Test public void t() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.out.println("STATE " + Environment.getExternalStorageState());
        android.content.ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        shadowOf(r).setNextDatabaseIdForInserts(7);
        android.net.Uri u = r.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        System.out.println("URI " + u);
        shadowOf(r).registerOutputStream(u, new java.io.FileOutputStream(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "x")));
        System.out.println("OUT " + r.openOutputStream(u).getClass());
    }
}
