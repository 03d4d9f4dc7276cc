/*
 * Stores one serialized Java object per private app file and reads it back. writeObjectToFile
 * replaces the file's content with the object's Java serialization, and readObjectFromFile returns
 * the deserialized object or null; neither throws, since I/O failures are printed and swallowed.
 */
package com.caltelix.mia.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class IOUtils {

    public static void writeObjectToFile(Context context, Object object, String filename) {
        ObjectOutputStream objectOut = null;

        try {
            FileOutputStream fileOut = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                objectOut = new ObjectOutputStream(fileOut);
            } catch (IOException e) {
                fileOut.close();
                throw e;
            }
            objectOut.writeObject(object);
            fileOut.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (objectOut != null) {
                try {
                    objectOut.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * A missing file returns null silently, and a stream or class error prints its trace and also
     * returns null, so callers cannot tell these apart and must cast the result.
     */
    public static Object readObjectFromFile(Context context, String filename) {
        ObjectInputStream objectIn = null;
        Object object = null;
        try {
            FileInputStream fileIn = context.getApplicationContext().openFileInput(filename);
            try {
                objectIn = new ObjectInputStream(fileIn);
            } catch (IOException e) {
                fileIn.close();
                throw e;
            }
            object = objectIn.readObject();
        } catch (FileNotFoundException e) {
            // Do nothing
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (objectIn != null) {
                try {
                    objectIn.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }

        return object;
    }
}
