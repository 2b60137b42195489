package com.ixvatro.common.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Holds a bitmap that is written as PNG bytes when serialized and decoded again when read.
 */
public class SerializableBitmap implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (bitmap == null) {
			out.writeInt(0);
		} else {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			out.writeInt(bytes.size());
			out.write(bytes.toByteArray());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int length = in.readInt();
		if (length > 0) {
			byte[] data = new byte[length];
			in.readFully(data);
			bitmap = BitmapFactory.decodeByteArray(data, 0, length);
		}
	}
}
