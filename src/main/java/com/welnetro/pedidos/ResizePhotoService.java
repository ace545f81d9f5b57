/*
 * Shrinks a photo file in place on the IntentService worker thread, which handles requests one at
 * a time. It reads the path from the PATH extra and decodes the image at half size. It then scales
 * it to 1024 pixels wide, keeping the aspect ratio, and writes it back as a JPEG at quality 70
 * under the same path.
 */
package com.welnetro.pedidos;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ResizePhotoService extends IntentService {
    public ResizePhotoService() {
        super("ResizePhotoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String photoPath = intent.getStringExtra("PATH");

        QLog.d("Resizing photo: " + photoPath);

        final int IMAGE_MAX_SIZE = 1024;
        final int JPEG_QUALITY = 70;

        Bitmap bitmap;
        FileOutputStream out;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // A sample size of 2 keeps every second pixel in each dimension, quartering memory, and
        // RGB_565 stores 2 bytes per pixel.
        options.inSampleSize = 2;
        bitmap = BitmapFactory.decodeFile(photoPath, options);
        // A missing or unreadable photo decodes to null; the file is then left as it is.
        if (bitmap == null) {
            return;
        }


        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int resizedWidth = IMAGE_MAX_SIZE;
        // Example: a 4000x3000 photo decodes to 2000x1500, giving 1024*1500/2000 = 768. Integer
        // division runs before Math.round, so the fraction is dropped. Narrower photos are
        // enlarged to 1024 wide.
        int resizedHeight = Math.round((resizedWidth * height) / width);

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap,
                resizedWidth, resizedHeight, true);

        File previousFile = new File(photoPath);
        // The delete result is only logged. Writing goes ahead either way, and FileOutputStream
        // truncates any existing file.
        boolean deleted = previousFile.delete();
        if (deleted) {
            QLog.d("Deleted file " + photoPath);
        } else {
            QLog.d("Error deleting " + photoPath);
        }
        //Save the resized file
        final File resizedFile = new File(photoPath);

        try {
            out = new FileOutputStream(resizedFile);
            QLog.d("Resized bitmap will saved to " + resizedFile);
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
