/*
 * Unpacks a zip archive on a new thread, checks every entry before writing anything, and reports
 * success or failure to an IZipDelegate from that thread.
 */
package com.draroro.protocols;

import com.draroro.protocols.delegates.IZipDelegate;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class ZipUtils {
    public static void extract(final File zipPath, final File outdir, final IZipDelegate delegate) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Creates the output directory, with any missing parents, before extraction.
                    outdir.mkdirs();

                    ZipFile zip = new ZipFile(zipPath);
                    // Runs before extractAll, so one bad entry ends in unzipFailed with nothing
                    // extracted.
                    checkEntries(zip, outdir);
                    zip.extractAll(outdir.getPath());

                    delegate.unzipComplete();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    delegate.unzipFailed(e);
                }
            }
        });
        t.start();

    }

    /**
     * Resolves each entry against outdir with canonical paths and throws if any lands outside. The
     * separator matters: with outdir /x/app, ../app2/f resolves to /x/app2/f, which starts with
     * /x/app but not /x/app/, so it is rejected.
     */
    private static void checkEntries(ZipFile zip, File outdir) throws Exception {
        String base = outdir.getCanonicalPath();
        List headers = zip.getFileHeaders();
        // A null header list leaves nothing to check.
        if (headers == null) {
            return;
        }
        for (Object h : headers) {
            String name = ((FileHeader)h).getFileName();
            String target = new File(outdir, name).getCanonicalPath();
            if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                throw new IOException("Zip entry outside target directory: " + name);
            }
        }
    }
}
