/*
 * Pairs a zip file with a context so that unzip can unpack the archive under the app's private
 * files directory. Each entry is streamed straight to disk rather than held in memory.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Extracts an AR target zip into a folder of the app's files directory.
 */
public class Decompress {

    private Context context;
    private File zip;

    public Decompress(Context context, File zip) {
        this.context = context;
        this.zip = zip;
    }

    /**
     * Extracts every entry into <filesDir>/<dir>, keeping the entry paths and overwriting files
     * already there. A missing or broken zip is logged and leaves what was extracted so far.
     */
    public void unzip(String dir) {
        // dir is relative; for example, "ar" gives <filesDir>/ar, and the entry names are appended
        // to that.
        File location = new File(this.context.getFilesDir(), dir);
        Log.d("MoscowGarreZa", "Decompress " + this.zip.getPath() + " to " + location.getPath());
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(this.zip));
            try {
                ZipEntry ze;
                while ((ze = zin.getNextEntry()) != null) {
                    // An entry named a/b.dat becomes <location>/a/b.dat.
                    File file = new File(location, ze.getName());
                    if (ze.isDirectory()) {
                        file.mkdirs();
                    } else {
                        // openOutputStream creates the parent folders
                        OutputStream out = FileUtils.openOutputStream(file);
                        try {
                            // IOUtils.copy reads zin only up to the end of the current entry,
                            // because ZipInputStream reports end of stream there, so each file
                            // gets just its own bytes.
                            IOUtils.copy(zin, out);
                        } finally {
                            // Only out is closed; zin must stay open for the next entries.
                            out.close();
                        }
                    }
                    // closeEntry skips whatever is left unread of the entry before getNextEntry
                    // moves on.
                    zin.closeEntry();
                }
            } finally {
                zin.close();
            }
        } catch (IOException e) {
            // Only an IOException is caught, and the method then returns normally, so a caller
            // cannot tell a full extraction from a partial one.
            e.printStackTrace();
        }
    }
}
