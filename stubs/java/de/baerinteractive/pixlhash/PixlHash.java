// Stand-in for the pixlhash library (not served): draws a hash as a mirrored 8x8 pixel pattern in one colour,
// so equal hashes give equal pictures and a reader can compare them at a glance.
package de.baerinteractive.pixlhash;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PixlHash {
    private static final int GRID = 8;
    private static final int CELL = 32;

    private final MessageDigest digest;

    public PixlHash() throws NoSuchAlgorithmException {
        digest = MessageDigest.getInstance("SHA-256");
    }

    public synchronized Bitmap getPixlHash(String hash) {
        final byte[] bytes = digest.digest(hash.getBytes(StandardCharsets.UTF_8));
        final Bitmap bitmap = Bitmap.createBitmap(GRID * CELL, GRID * CELL, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        final Paint paint = new Paint();
        paint.setColor(Color.rgb(bytes[0] & 0xff, bytes[1] & 0xff, bytes[2] & 0xff));
        for (int row = 0; row < GRID; row++) {
            for (int column = 0; column < GRID / 2; column++) {
                final int bit = row * (GRID / 2) + column;
                if ((bytes[3 + bit / 8] >> (bit % 8) & 1) == 1) {
                    canvas.drawRect(column * CELL, row * CELL, (column + 1) * CELL, (row + 1) * CELL, paint);
                    final int mirrored = GRID - 1 - column;
                    canvas.drawRect(mirrored * CELL, row * CELL, (mirrored + 1) * CELL, (row + 1) * CELL, paint);
                }
            }
        }
        return bitmap;
    }
}
