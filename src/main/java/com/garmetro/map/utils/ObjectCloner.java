/*
 * Makes a deep copy by serializing the object into a byte array and reading a new object graph
 * back from it. The source and everything it references must be Serializable. Any failure, such as
 * NotSerializableException or ClassNotFoundException, is printed and null is returned. Callers
 * cast the Object result themselves. All four streams are closed in the finally block, and errors
 * while closing are only printed.
 */
package com.garmetro.map.utils;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ObjectCloner {


    static public Object clone(@NonNull Object src) {
        Object dest = null;
        ByteArrayOutputStream bos = null;
        ObjectOutputStream out = null;
        ByteArrayInputStream bis = null;
        ObjectInputStream in = null;
        try {
            bos = new ByteArrayOutputStream();
            out = new ObjectOutputStream(bos);
            out.writeObject(src);

            bis = new ByteArrayInputStream(bos.toByteArray());
            in = new ObjectInputStream(bis);
            dest = in.readObject();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (out != null) {
                    out.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dest;
    }
}
