/*
 * Returns an installation identifier that is generated once, stored as text in an INSTALLATION
 * file in the app's files directory, and cached in memory after the first read. id is
 * synchronized, so within one process the create-then-read sequence runs for only one caller. The
 * identifier is a name-based UUID derived from the UTDID. A random UUID is used instead when the
 * UTDID equals the fixed string of 24 f characters.
 */
package com.garmetro.map.utils;

import android.content.Context;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.utils.installation.device.UtdidProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public final class Installation {
    private static final String TAG = "Installation";
    private static final String INSTALLATION_FILE_NAME = "INSTALLATION";

    private static String cachedId;

    /**
     * Any failure is rethrown unchecked and leaves cachedId null, so a later call tries again.
     */
    public synchronized static String id(Context context) {
        if (cachedId == null) {
            File installationFile = new File(context.getFilesDir(), INSTALLATION_FILE_NAME);
            try {
                if (!installationFile.exists()) {
                    writeIdFile(installationFile);
                }
                cachedId = readFile(installationFile);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        new StringBuilder("id: ").append(cachedId);
        return cachedId;
    }

    private static String readFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Decoded with the default charset, which round-trips the ASCII UUID text written by
        // writeIdFile.
        return new String(bytes);
    }

    private static void writeIdFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = generateId();
        new StringBuilder("writeInstallationFile: id=").append(id);
        out.write(id.getBytes());
        out.close();
    }

    private static String generateId() {
        String utdid = UtdidProvider.getUtdid(CKMapApplication.getContext());
        String id;
        if ("ffffffffffffffffffffffff".equals(utdid)) {
            id = UUID.randomUUID().toString();
        } else {
            // nameUUIDFromBytes is an MD5-based version 3 UUID, so the same UTDID always yields
            // the same id.
            id = UUID.nameUUIDFromBytes(utdid.getBytes()).toString();
        }
        return id;
    }
}
