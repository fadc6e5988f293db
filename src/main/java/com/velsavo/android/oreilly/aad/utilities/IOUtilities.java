/*
 * Provides static helpers for reading and writing text files, fetching streams and bitmaps from
 * network, data, asset and content URLs, downloading to disk, and extracting zip archives. Most
 * byte and character transfers run the same loop: read into a buffer of IO_BUFFER_SIZE until -1,
 * then write only the count actually read. Every helper that opens a stream releases it in a
 * finally block through closeStream, which logs close failures instead of throwing them. The
 * bitmap helpers route through getInputStreamFromUrl for network sources, and the zip helpers call
 * checkInsideDir for each entry before creating files or directories for it.
 */
package com.velsavo.android.oreilly.aad.utilities;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * IOUtilities/IO Utility methods.
 *
 */
public class IOUtilities {
    
    /**
     * Shared size, 8192, for the char and byte copy buffers and for every Buffered stream wrapper,
     * so each loop moves at most 8192 units per read.
     */
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    private static final String HTTP_USER_AGENT = "Velsavo";
    /**
     * Applied to both the connect timeout and the read timeout in getInputStreamFromUrl;
     * URLConnection takes these values in milliseconds, so each wait is capped at 15 seconds.
     */
    private static final int HTTP_TIMEOUT = 15000;

    private static final String TAG = "IOUtilities";
    private static final boolean LOCAL_LOGV = true;
    
    private IOUtilities(){
        // static methods only
    }
    
    
    /**
     * Reads the contents of a file.
     * @param file The file as a File object here
     * @return The contents read so far, or null if the file couldn't be opened.
     */
    public static StringBuilder getStringBuilderFromFile(File file) {
        // Stays null unless the file opens, because a failed FileInputStream constructor raises an
        // IOException before ret is assigned, and the catch below swallows it.
        StringBuilder ret = null;
        FileInputStream input = null;
        
        try {
            char[] buffer = new char[IO_BUFFER_SIZE];
            input = new FileInputStream(file);
            Reader reader = new InputStreamReader(input);
            int count = 0;
            ret = new StringBuilder();
            
            // The reader decodes with the platform default charset; a read error partway through
            // leaves ret holding only the characters appended so far, which is then returned.
            while ((count = reader.read(buffer, 0, IO_BUFFER_SIZE)) != -1) {
                ret.append(buffer, 0, count);
            }
        } catch (IOException e) {
            Debug.log(TAG, "Exception getting contents of file " + e);
        } finally {
            closeStream(input);
        }
        
        return ret;
    }

    /**
     * Reads the contents of the specified asset file.
     * 
     * @param sourceFilename The name of the file as a String here
     * @return The contents read so far, or null if the asset couldn't be opened.
     */
    public static StringBuilder getStringBuilderFromFile(AssetManager am, String sourceFilename) {
        StringBuilder ret = null;
        InputStream input = null;
        
        try {
            char[] buffer = new char[IO_BUFFER_SIZE];
            // AssetManager.open throws IOException for a missing asset; that is caught below, so
            // the caller receives null instead of an exception.
            input = am.open(sourceFilename);
            Reader reader = new InputStreamReader(input);
            int count = 0;
            ret = new StringBuilder();
            
            while ((count = reader.read(buffer, 0, IO_BUFFER_SIZE)) != -1) {
                ret.append(buffer, 0, count);
            }
        } catch (IOException e) {
            Debug.log(TAG, "Exception getting contents of file " + e);
        } finally {
            closeStream(input);
        }
        
        return ret;
    }

    /**
     * Unlike getStringBuilderFromFile, this version checks its argument first and lets every
     * exception reach the caller; the checks run in order null, missing, directory, unreadable, so
     * the first failing one decides the exception type.
     */
    public static StringBuilder readFromFile(File file) throws FileNotFoundException, IOException,
            IllegalArgumentException {
        if (file == null) {
            throw new IllegalArgumentException("File should not be null.");
        }
        if (!file.exists()) {
            throw new FileNotFoundException("File does not exist: " + file);
        }
        if (!file.isFile()) {
            throw new IllegalArgumentException("Should not be a directory: " + file);
        }
        if (!file.canRead()) {
            throw new IllegalArgumentException("File cannot be read: " + file);
        }

        Debug.log(TAG, "readFromFile() start");

        FileInputStream input = null;
        try {
            char[] buffer = new char[IO_BUFFER_SIZE];
            input = new FileInputStream(file);
            Reader reader = new InputStreamReader(input);
            int count = 0;
            StringBuilder ret = new StringBuilder();

            while ((count = reader.read(buffer, 0, IO_BUFFER_SIZE)) != -1) {
                ret.append(buffer, 0, count);
            }

            // The finally block still runs after this return, closing the stream and logging the
            // end marker.
            return ret;
        } finally {
            closeStream(input);
            Debug.log(TAG, "readFromFile() end");
        }
    }

    /**
     * The file must already exist; this method never creates one, it only replaces the contents of
     * an existing writable file.
     */
    public static void writeToFile(File file, String string) throws FileNotFoundException,
            IOException, IllegalArgumentException {
        if (file == null) {
            throw new IllegalArgumentException("File should not be null.");
        }
        if (!file.exists()) {
            throw new FileNotFoundException("File does not exist: " + file);
        }
        if (file.isDirectory()) {
            throw new IllegalArgumentException("Should not be a directory: " + file);
        }
        if (!file.canWrite()) {
            throw new IllegalArgumentException("File cannot be written: " + file);
        }

        Debug.log(TAG, "writeToFile() start");

        // FileWriter truncates the file on open and encodes with the platform default charset; the
        // BufferedWriter holds up to 8192 chars before it writes them to disk.
        Writer output = new BufferedWriter(new FileWriter(file), IO_BUFFER_SIZE);
        try {
            output.write(string);
        } finally {
            // Closing the BufferedWriter flushes its remaining characters; any IOException raised
            // there is caught and logged by closeStream rather than thrown from writeToFile.
            closeStream(output);
            Debug.log(TAG, "writeToFile() end");
        }
    }

    
    /**
     * Loads the whole response into memory before decoding, so the bitmap is built from a complete
     * byte array rather than from the live connection.
     */
    public static Bitmap getBitmapFromNetworkUrl(String url) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        Bitmap b = null;
        try {
            in = new BufferedInputStream(getInputStreamFromUrl(url), IO_BUFFER_SIZE);

            final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
            copy(in, out);
            // Without this flush, up to 8192 bytes could still sit in the BufferedOutputStream and
            // be missing from dataStream.toByteArray() below.
            out.flush();

            final byte[] data = dataStream.toByteArray();

            // BitmapFactory returns null when the bytes are not a decodable image, so callers must
            // handle a null result even when no exception is thrown.
            b = BitmapFactory.decodeByteArray(data, 0, data.length);
        } finally {
            closeStream(in);
            closeStream(out);
        }
        
        return b;
    }

    /**
     * Closes the specified stream.
     * 
     * @param stream The stream to close
     */
    public static void closeStream(Closeable stream) {
        // A null stream is ignored, so finally blocks can pass variables whose open call never
        // succeeded.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close stream", e);
            }
        }
    }

    /**
     * Neither flushes nor closes either stream; the caller owns both and must flush a buffered
     * output itself.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        // Example: a 20000-byte source produces writes of 8192, 8192 and 3616 bytes, and the next
        // read returns -1.
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }
    
    
    /**
     * Any exception from the connection or the copy propagates to the caller after both streams
     * are closed; the same File object passed in is returned on success.
     */
    public static File downloadFile(String urlString, File outputFile) throws IOException {
        Debug.log(TAG, "downloadFile()");
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(getInputStreamFromUrl(urlString), IO_BUFFER_SIZE);

            // FileOutputStream creates or truncates outputFile, which happens only after the
            // connection has succeeded, so a failed connect leaves an existing file untouched.
            OutputStream bo = new FileOutputStream(outputFile);
            out = new BufferedOutputStream(bo, IO_BUFFER_SIZE);
            copy(in, out);
            out.flush();
        } finally {
            closeStream(in);
            closeStream(out);
        }

        return outputFile;
    }
    
    /**
     * new URL throws MalformedURLException for an unparseable string; connect() and
     * getInputStream() can throw SocketTimeoutException once HTTP_TIMEOUT elapses; the caller owns
     * the returned stream and must close it.
     */
    public static InputStream getInputStreamFromUrl(String urlString) throws MalformedURLException,
            SocketTimeoutException, IOException {
        URL url = new URL(urlString);
        URLConnection urlConnection = url.openConnection();

        urlConnection.setConnectTimeout(HTTP_TIMEOUT);
        urlConnection.setReadTimeout(HTTP_TIMEOUT);

        if (HTTP_USER_AGENT != null) {
            urlConnection.setRequestProperty("User-agent", HTTP_USER_AGENT);
        }

        urlConnection.connect();

        return urlConnection.getInputStream();
    }


    /**
     * Accepts only asset, content and file URLs; for any other scheme it throws an IOException
     * that carries no message.
     */
    public static Bitmap getBitmapFromLocalUri(Context context, String uri) throws IOException {
        Bitmap b = null;
        InputStream is = null;
        try {
            if (URLUtil.isAssetUrl(uri)) {
                is = context.getAssets().open(
                        Uri.parse(uri).getEncodedPath().replaceFirst("/android_asset/", ""));
            } else if (URLUtil.isContentUrl(uri) || URLUtil.isFileUrl(uri)) {
                is = context.getContentResolver().openInputStream(Uri.parse(uri));
            } else {
                throw new IOException();
            }

            if (is != null) {
                // decodeStream reads the image straight from the stream; an undecodable image
                // yields a null bitmap, not an exception.
                b = BitmapFactory.decodeStream(is);
            }
        } finally {
            closeStream(is);
        }

        return b;
    }

    /**
     * Checks run in order data URL, then network URL, then validity; a URL that is valid but
     * neither data nor network passes all three tests and returns null without an exception.
     */
    public static Bitmap getBitmapFromUrl(String url) throws IOException {
        Bitmap b = null;

        Debug.log(TAG, "getBitmapFromUrl() " + url);

        if (URLUtil.isDataUrl(url)) {
            Debug.log(TAG, "getBitmapFromUrl() data url");
            b = getBitmapFromDataUrl(url);
        } else if (URLUtil.isNetworkUrl(url)) {
            Debug.log(TAG, "getBitmapFromUrl() network");
            b = getBitmapFromNetworkUrl(url);
        } else if (!URLUtil.isValidUrl(url)) { // invalid url
            Debug.log(TAG, "getBitmapFromUrl() invalid url");
            // The IOException carries no message; the debug log line above is the only record of
            // the reason.
            throw new IOException();
        }

        return b;
    }

    public static Bitmap getBitmapFromDataUrl(String href) throws IOException {
        Bitmap b = null;

        // Only base64 PNG and GIF data URLs are decoded; any other data URL returns null.
        if (href.contains("data:image/png;base64,")) {
            Debug.log(TAG, "getBitmapFromDataUrl() png");
            // replaceFirst removes the prefix so that only the base64 payload after the comma
            // reaches the decoder; for example "data:image/png;base64,ABC" passes "ABC".
            byte[] data = Base64.decode(href.replaceFirst("data:image/png;base64,", ""));
            b = BitmapFactory.decodeByteArray(data, 0, data.length);
        } else if (href.contains("data:image/gif;base64,")) {
            Debug.log(TAG, "getBitmapFromDataUrl() gif");
            byte[] data = Base64.decode(href.replaceFirst("data:image/gif;base64,", ""));
            b = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return b;
    }

    /**
     * Rejects zip entries whose path would end up outside the target directory.
     */
    private static void checkInsideDir(File dir, File file) throws IOException {
        // Canonical paths resolve "." and ".." segments and symbolic links, so the comparison uses
        // the real location of each path.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The appended separator stops a sibling with a shared prefix from matching; for dir
        // "/data/out", an entry resolving to "/data/outer/x" fails, "/data/out/x" passes, and
        // "../x" resolving to "/data/x" throws.
        if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
            throw new IOException("Entry is outside the target directory: " + file);
        }
    }

    /**
     * Extracts one named entry, checking arguments first in a fixed order, so the first failing
     * check decides which exception is raised.
     */
    public static void unzipElement(File outDir, File inZipFile, String entryName)
            throws FileNotFoundException, IOException, IllegalArgumentException {
        Debug.log(TAG, "unzipElement() outDir: " + outDir + " inZipFile: " + inZipFile
                + " elementName: " + entryName);

        if (outDir == null || inZipFile == null) {
            throw new IllegalArgumentException("File should not be null.");
        }
        if (!outDir.exists()) {
            throw new FileNotFoundException("File does not exist: " + outDir);
        }
        if (!inZipFile.exists()) {
            throw new FileNotFoundException("File does not exist: " + inZipFile);
        }
        if (!outDir.isDirectory()) {
            throw new IllegalArgumentException("Should be a directory: " + outDir);
        }
        if (!inZipFile.isFile()) {
            throw new IllegalArgumentException("Should not be a directory: " + inZipFile);
        }
        if (!outDir.canWrite()) {
            throw new IllegalArgumentException("File cannot be written: " + outDir);
        }
        if (!inZipFile.canRead()) {
            throw new IllegalArgumentException("File cannot be read: " + inZipFile);
        }

        // The ZipFile is closed in the outer finally even when the entry lookup, the path check or
        // the copy throws.
        ZipFile zipfile = new ZipFile(inZipFile);
        try {
            ZipEntry entry = zipfile.getEntry(entryName);

            // A missing entry name raises a FileNotFoundException with no message.
            if (entry == null)
                throw new FileNotFoundException();

            BufferedOutputStream dest = null;
            BufferedInputStream is = null;

            File file = new File(outDir, entry.getName());
            // The path check runs before mkdirs and before any output is opened, so a rejected
            // entry creates nothing on disk.
            checkInsideDir(outDir, file);
            file.getParentFile().mkdirs();

            if (!entry.isDirectory()) {
                try {
                    is = new BufferedInputStream(zipfile.getInputStream(entry), IO_BUFFER_SIZE);

                    int count;
                    byte data[] = new byte[IO_BUFFER_SIZE];
                    Debug.log(TAG, "outdir: " + outDir.getPath() + " entry: " + entry.getName());
                    dest = new BufferedOutputStream(new FileOutputStream(file), IO_BUFFER_SIZE);
                    while ((count = is.read(data, 0, IO_BUFFER_SIZE)) != -1) {
                        dest.write(data, 0, count);
                    }
                    dest.flush();
                } finally {
                    closeStream(dest);
                    closeStream(is);
                }
            } else {
                Debug.log(TAG, "outdir: " + outDir.getPath() + " entry(dir): " + entry.getName());
                // mkdir creates only the last path segment; its parents were already made by the
                // mkdirs call above.
                file.mkdir();
            }
        } finally {
            zipfile.close();
        }
    }

    /**
     * Entries are extracted in archive order, so an exception on a later entry, including a path
     * rejected by checkInsideDir, leaves the earlier entries already written to outDir.
     */
    public static void unzipFile(File outDir, File inZipFile) throws FileNotFoundException,
            IOException, IllegalArgumentException {
        Debug.log(TAG, "unzipFile() outDir: " + outDir + " inZipFile: " + inZipFile);

        if (outDir == null || inZipFile == null) {
            throw new IllegalArgumentException("File should not be null.");
        }
        if (!outDir.exists()) {
            throw new FileNotFoundException("File does not exist: " + outDir);
        }
        if (!inZipFile.exists()) {
            throw new FileNotFoundException("File does not exist: " + inZipFile);
        }
        if (!outDir.isDirectory()) {
            throw new IllegalArgumentException("Should be a directory: " + outDir);
        }
        if (!inZipFile.isFile()) {
            throw new IllegalArgumentException("Should not be a directory: " + inZipFile);
        }
        if (!outDir.canWrite()) {
            throw new IllegalArgumentException("File cannot be written: " + outDir);
        }
        if (!inZipFile.canRead()) {
            throw new IllegalArgumentException("File cannot be read: " + inZipFile);
        }

        ZipFile zipfile = new ZipFile(inZipFile);
        try {
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            BufferedOutputStream dest = null;
            // Both streams are reassigned for each file entry and closed in that entry's own
            // finally block, so no stream stays open across loop iterations.
            BufferedInputStream is = null;

            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                File file = new File(outDir, entry.getName());
                checkInsideDir(outDir, file);
                file.getParentFile().mkdirs();

                if (!entry.isDirectory()) {
                    // Entries whose compressed size is zero or unknown (-1) are skipped and no
                    // file is created for them.
                    if (entry.getCompressedSize() > 0) {
                        try {
                            is = new BufferedInputStream(zipfile.getInputStream(entry),
                                    IO_BUFFER_SIZE);
                            int count;
                            byte data[] = new byte[IO_BUFFER_SIZE];
                            Debug.log(TAG, "outdir: " + outDir.getPath() + " entry(file): "
                                    + entry.getName());
                            dest = new BufferedOutputStream(new FileOutputStream(file),
                                    IO_BUFFER_SIZE);
                            while ((count = is.read(data, 0, IO_BUFFER_SIZE)) != -1) {
                                dest.write(data, 0, count);
                            }
                            dest.flush();
                        } finally {
                            closeStream(dest);
                            closeStream(is);
                        }
                    }
                } else {
                    Debug.log(TAG, "outdir: " + outDir.getPath() + " entry(dir): " + entry.getName());
                    file.mkdir();
                }
            }
        } finally {
            zipfile.close();
        }
    }

    /**
     * Unlike unzipFile, it reads the archive sequentially from any InputStream and catches every
     * IOException, so a failure stops extraction partway and the caller sees only a normal return.
     */
    public static void unzipAssetFile(File dir, InputStream file) {
        Debug.log(TAG, "epubDeflate()");

        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(file);
            ZipEntry entry;

            // getNextEntry closes the previous entry and positions the stream at the start of the
            // next one, so the inner loop never needs to skip data.
            while ((entry = zip.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    byte data[] = new byte[IO_BUFFER_SIZE];
                    File newFile = new File(dir, entry.getName());
                    // Throws IOException for an entry that resolves outside dir; the catch below
                    // ends the whole extraction at that entry.
                    checkInsideDir(dir, newFile);
                    newFile.getParentFile().mkdirs();

                    FileOutputStream fos = new FileOutputStream(newFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos, IO_BUFFER_SIZE);
                    try {
                        int count;
                        // zip.read returns -1 at the end of the current entry, not the end of the
                        // archive, so each loop copies exactly one entry.
                        while ((count = zip.read(data, 0, IO_BUFFER_SIZE)) != -1) {
                            dest.write(data, 0, count);
                        }

                        dest.flush();
                    } finally {
                        // Only the file output is closed here; the shared zip stream must stay
                        // open for the following entries.
                        closeStream(dest);
                    }
                } else {
                    File newDirectory = new File(dir, entry.getName());
                    checkInsideDir(dir, newDirectory);
                    // mkdir creates one directory level; it fails silently if the parent does not
                    // yet exist.
                    newDirectory.mkdir();
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so this branch is listed first to catch it
            // separately.
            Debug.log(TAG, "epubDeflate() FileNotFoundException " + e);
            e.printStackTrace();
        } catch (IOException e) {
            Debug.log(TAG, "epubDeflate() IOException " + e);
            e.printStackTrace();
        } finally {
            // Closing the ZipInputStream also closes the InputStream passed in, so the caller
            // cannot reuse it afterwards.
            closeStream(zip);
        }
    }


}
