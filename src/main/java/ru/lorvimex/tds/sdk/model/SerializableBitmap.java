/*
 * Carries a Bitmap through Java serialization by hand. The field is transient, so writeObject
 * stores it as an int length followed by PNG bytes, and readObject reads that same layout back and
 * decodes it into a new Bitmap.
 */
package ru.lorvimex.tds.sdk.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** A Bitmap that travels in a Serializable customization: written as PNG bytes. */
public class SerializableBitmap implements Serializable {

    private transient Bitmap bitmap;

    public SerializableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        out.writeInt(png.size());
        out.write(png.toByteArray());
    }

    private void readObject(ObjectInputStream in) throws IOException {
        // The length read first sizes the buffer, and readFully fills all of it or throws, so a
        // short stream never yields a partial image.
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
    }
}
