/*
 * Checks that the photo upload service deletes the database rows of the photos the server accepted
 * and keeps the rows it refused. Two rows share one small file, the service runs on the test
 * thread, and the test then counts what is left in the database and in the StandIn photo folder.
 */
package com.welnetro.pedidos.network;

import android.content.Context;
import android.content.Intent;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.StandIn;
import com.welnetro.pedidos.data.Photo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SendPhotoServiceTest {

    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void onlyTheRowsOfSentPhotosAreDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        File file = new File(standIn.dir, "photo.jpg");
        // Three bytes make a non-empty file, and both rows below point at it.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        db.addPhoto(file.getPath(), "PHOTO", 101);
        // A visit point the server does not know: refused, so its row stays
        db.addPhoto(file.getPath(), "SIGNATURE", 999);

        Intent intent = new Intent(context, SendPhotoService.class);
        // Calling onHandleIntent on the created service runs the upload on the test thread, so
        // every assertion after it sees the finished result.
        Robolectric.buildIntentService(SendPhotoService.class, intent).create().get()
                .onHandleIntent(intent);

        List<Photo> left = db.getPhotos();
        assertEquals(1, left.size());
        assertEquals(999, left.get(0).getVisitId());
        // Only the accepted upload is stored in the StandIn photos folder.
        assertEquals(1, new File(standIn.dir, "photos").list().length);
    }
}
