/*
 * Opens one or several documents in a single external office app whose package and launcher
 * activity are fixed constants. Each request is first validated into an OpenRequest. prepareFile
 * then copies the bytes, from a local path, a content URI or decoded base64, into a fresh cache
 * subfolder and wraps the copy in a FileProvider URI with an inferred MIME type. openFile and
 * openFiles check that the app resolves, delete all earlier copies, prepare every file, grant the
 * app access to the URIs and start it. Every failure surfaces as a RalriBexException carrying a
 * string code for the caller.
 */
package com.ralribex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RalriBex {

    /**
     * Target package used by every availability check, explicit intent and URI grant in this
     * class.
     */
    private static final String WPS_PACKAGE = "cn.wps.moffice_eng";
    private static final String WPS_ACTIVITY = "cn.wps.moffice.documentmanager.PreStartActivity2";

    /**
     * Supplies the package manager, cache directory, content resolver and URI grants.
     */
    private final Context context;

    public RalriBex(Context context) {
        this.context = context;
    }

    /**
     * Returns true only if the package is installed and the named activity resolves for a VIEW
     * intent with a generic application type. getPackageInfo throws NameNotFoundException when the
     * package is missing, which maps to false.
     */
    public boolean isAvailable() {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(WPS_PACKAGE, 0);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setClassName(WPS_PACKAGE, WPS_ACTIVITY);
            intent.setType("application/*");
            return intent.resolveActivity(packageManager) != null;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    public void openFile(OpenRequest request) throws RalriBexException {
        if (!isAvailable()) {
            throw new RalriBexException("WPS Office is unavailable.", "UNAVAILABLE");
        }

        // Deletes every copy made by earlier calls before new ones are written, so the cache holds
        // only the latest call's files. A copy the app is still reading from a previous call is
        // removed too.
        cleanupTemporaryFiles();

        // Preparation errors throw before any intent is built, so nothing is launched for a bad
        // file.
        PreparedFile preparedFile = prepareFile(request);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(WPS_PACKAGE, WPS_ACTIVITY);
        intent.setDataAndType(preparedFile.uri, preparedFile.mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Intent flags cover the data URI for the receiving activity, and the explicit grant below
        // gives the package the same access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        grantWpsUriPermission(preparedFile.uri);

        startWps(intent);
    }

    public void openFiles(OpenFilesRequest request) throws RalriBexException {
        if (!isAvailable()) {
            throw new RalriBexException("WPS Office is unavailable.", "UNAVAILABLE");
        }

        // Same cleanup as openFile, so copies from any earlier single or multiple open are removed
        // here.
        cleanupTemporaryFiles();

        ArrayList<Uri> fileUris = new ArrayList<>();
        // Files are prepared in list order. If one fails, the copies already made stay in the
        // cache until the next call cleans them.
        for (OpenRequest fileRequest : request.files) {
            PreparedFile preparedFile = prepareFile(fileRequest);
            fileUris.add(preparedFile.uri);
            grantWpsReadUriPermission(preparedFile.uri);
        }

        // SEND_MULTIPLE carries all URIs in EXTRA_STREAM with no data or type set, so the per-file
        // MIME types are not sent. Read access comes from the explicit grants made in the loop.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setClassName(WPS_PACKAGE, WPS_ACTIVITY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startWps(intent);
    }

    private void grantWpsUriPermission(Uri uri) {
        context.grantUriPermission(
            WPS_PACKAGE,
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        );
    }

    private void grantWpsReadUriPermission(Uri uri) {
        context.grantUriPermission(WPS_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * An explicit component that cannot be started raises ActivityNotFoundException, reported as
     * OPEN_FAILED.
     */
    private void startWps(Intent intent) throws RalriBexException {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException caught) {
            throw new RalriBexException("Failed to open WPS Office.", "OPEN_FAILED", caught);
        }
    }

    private PreparedFile prepareFile(OpenRequest request) throws RalriBexException {
        if (request.base64 != null) {
            return prepareBase64File(request);
        }

        Uri sourceUri = Uri.parse(request.uri);
        String scheme = sourceUri.getScheme();

        // An explicit fileName wins. sanitizeFileName later requires an extension, so a URI with
        // no path (inferred name "file") fails with INVALID_OPTIONS unless a fileName is given.
        String fileName = request.fileName != null ? request.fileName : inferFileName(sourceUri);
        String mimeType = inferMimeType(request.mimeType, fileName, sourceUri);

        if ("content".equalsIgnoreCase(scheme)) {
            return prepareContentUriFile(sourceUri, fileName, mimeType);
        }

        File source = "file".equalsIgnoreCase(scheme) ? new File(sourceUri.getPath()) : new File(request.uri);
        return prepareLocalFile(source, fileName, mimeType);
    }

    private PreparedFile prepareLocalFile(File source, String fileName, String mimeType) throws RalriBexException {
        // Checked up front so a missing or unreadable source reports FILE_NOT_FOUND rather than a
        // read failure.
        if (!source.exists() || !source.canRead()) {
            throw new RalriBexException("File does not exist or cannot be read.", "FILE_NOT_FOUND");
        }

        File destination = createTemporaryFile(fileName);
        // Copies in 8 KB chunks; try-with-resources closes both streams even when the copy fails.
        try (InputStream inputStream = new FileInputStream(source); FileOutputStream outputStream = new FileOutputStream(destination)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException | SecurityException caught) {
            throw new RalriBexException("Failed to read file.", "FILE_READ_FAILED", caught);
        }

        // getUriForFile needs a provider registered under exactly this authority, with a path
        // configuration covering the cache folder. Otherwise it throws IllegalArgumentException,
        // which the plugin reports as OPEN_FAILED.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".ralribex.fileprovider", destination);
        return new PreparedFile(uri, mimeType);
    }

    private PreparedFile prepareContentUriFile(Uri sourceUri, String fileName, String mimeType) throws RalriBexException {
        // The destination folder is created before the source is opened, so a later failure leaves
        // an empty folder for the next cleanup.
        File destination = createTemporaryFile(fileName);
        try (InputStream inputStream = context.getContentResolver().openInputStream(sourceUri);
                FileOutputStream outputStream = new FileOutputStream(destination)) {
            // openInputStream can return null; checking here keeps the copy loop from
            // dereferencing it.
            if (inputStream == null) {
                throw new RalriBexException("Failed to read content URI.", "FILE_READ_FAILED");
            }

            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (RalriBexException caught) {
            throw caught;
        } catch (IOException | SecurityException caught) {
            throw new RalriBexException("Failed to read content URI.", "FILE_READ_FAILED", caught);
        }

        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".ralribex.fileprovider", destination);
        return new PreparedFile(uri, mimeType);
    }

    private PreparedFile prepareBase64File(OpenRequest request) throws RalriBexException {
        byte[] decoded;
        try {
            // Any data-URL header is removed first. Base64.decode throws IllegalArgumentException
            // on malformed input, mapped to BASE64_DECODE_FAILED.
            decoded = Base64.decode(stripDataUrlPrefix(request.base64), Base64.DEFAULT);
        } catch (IllegalArgumentException caught) {
            throw new RalriBexException("Invalid base64 content.", "BASE64_DECODE_FAILED", caught);
        }

        File destination = createTemporaryFile(request.fileName);
        try (FileOutputStream outputStream = new FileOutputStream(destination)) {
            outputStream.write(decoded);
        } catch (IOException caught) {
            throw new RalriBexException("Failed to write temporary file.", "FILE_READ_FAILED", caught);
        }

        // MIME inference uses a file URI of the written copy, whose last segment is the sanitized
        // name. The extension therefore comes from that name before the fallback to fileName.
        Uri sourceUri = Uri.fromFile(destination);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".ralribex.fileprovider", destination);
        String mimeType = inferMimeType(request.mimeType, request.fileName, sourceUri);
        return new PreparedFile(uri, mimeType);
    }

    /**
     * Each copy gets its own random UUID subfolder under the shared temporary root, so two files
     * with the same name in one openFiles call do not overwrite each other.
     */
    private File createTemporaryFile(String fileName) throws RalriBexException {
        String safeFileName = sanitizeFileName(fileName);
        File directory = new File(context.getCacheDir(), "wps-open/" + UUID.randomUUID());
        // mkdirs also returns false when the folder already exists, so this fails only if the
        // folder is still missing.
        if (!directory.mkdirs() && !directory.exists()) {
            throw new RalriBexException("Failed to create temporary file directory.", "FILE_READ_FAILED");
        }
        return new File(directory, safeFileName);
    }

    private void cleanupTemporaryFiles() {
        File temporaryRoot = new File(context.getCacheDir(), "wps-open");
        deleteRecursively(temporaryRoot);
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty directory. Failed
     * deletes are ignored, and cleanup never throws.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Reduces the name to its last path segment, treating backslashes as separators, so the copy
     * stays inside its own folder. Example: "..\docs\a.pdf" becomes "a.pdf". "docs/" becomes empty
     * and "README" has no dot, and both are rejected.
     */
    private static String sanitizeFileName(String fileName) throws RalriBexException {
        if (fileName == null) {
            throw new RalriBexException("fileName with extension is required.", "INVALID_OPTIONS");
        }

        String safeName = fileName.replace('\\', '/');
        int slash = safeName.lastIndexOf('/');
        if (slash >= 0) {
            safeName = safeName.substring(slash + 1);
        }
        if (safeName.isEmpty() || !safeName.contains(".")) {
            throw new RalriBexException("fileName with extension is required.", "INVALID_OPTIONS");
        }

        return safeName;
    }

    /**
     * Removes everything up to the first comma when the value starts with "data:". Example:
     * "data:application/pdf;base64,<payload>" becomes "<payload>"; other strings pass through
     * unchanged.
     */
    private static String stripDataUrlPrefix(String value) {
        int comma = value.indexOf(',');
        if (value.startsWith("data:") && comma >= 0) {
            return value.substring(comma + 1);
        }
        return value;
    }

    /**
     * Returns the last path segment of the URI, or "file" when it has no path.
     */
    private static String inferFileName(Uri uri) {
        String path = uri.getPath();
        if (path == null || path.isEmpty()) {
            return "file";
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private static String inferMimeType(String explicitMimeType, String fileName, Uri sourceUri) {
        if (explicitMimeType != null && !explicitMimeType.isEmpty()) {
            return explicitMimeType;
        }

        String extension = MimeTypeMap.getFileExtensionFromUrl(sourceUri.toString());
        if ((extension == null || extension.isEmpty()) && fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                extension = fileName.substring(dot + 1);
            }
        }

        if (extension != null && !extension.isEmpty()) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
            if (mimeType != null) {
                return mimeType;
            }
        }

        return "application/*";
    }

    /**
     * A validated request holding exactly one source, either uri or base64. Its package-private
     * fields are read directly by RalriBex.
     */
    public static final class OpenRequest {
        final String uri;
        final String base64;
        final String fileName;
        final String mimeType;

        private OpenRequest(String uri, String base64, String fileName, String mimeType) {
            this.uri = uri;
            this.base64 = base64;
            this.fileName = fileName;
            this.mimeType = mimeType;
        }

        /**
         * Keys absent from the plugin call come back as null and count as not given.
         */
        public static OpenRequest fromCall(PluginCall call) throws RalriBexException {
            String uri = call.getString("uri");
            String base64 = call.getString("base64");
            String fileName = call.getString("fileName");
            String mimeType = call.getString("mimeType");
            return fromValues(uri, base64, fileName, mimeType);
        }

        static OpenRequest fromJson(JSONObject json) throws RalriBexException {
            // isNull is true for both a missing key and JSON null. Any other value goes through
            // optString, which turns numbers and booleans into their text form.
            String uri = json.isNull("uri") ? null : json.optString("uri");
            String base64 = json.isNull("base64") ? null : json.optString("base64");
            String fileName = json.isNull("fileName") ? null : json.optString("fileName");
            String mimeType = json.isNull("mimeType") ? null : json.optString("mimeType");
            return fromValues(uri, base64, fileName, mimeType);
        }

        private static OpenRequest fromValues(String uri, String base64, String fileName, String mimeType)
            throws RalriBexException {
            boolean hasUri = uri != null && !uri.isEmpty();
            boolean hasBase64 = base64 != null && !base64.isEmpty();
            // Rejects both-set and neither-set, with empty strings counted as absent.
            if (hasUri == hasBase64) {
                throw new RalriBexException("Pass exactly one of uri or base64.", "INVALID_OPTIONS");
            }
            // In uri mode fileName is optional here but still needs an extension by the time a
            // copy is made.
            if (hasBase64 && (fileName == null || fileName.isEmpty() || !fileName.contains("."))) {
                throw new RalriBexException("base64 mode requires fileName with extension.", "INVALID_OPTIONS");
            }
            // An empty base64 is stored as absent, so prepareFile takes this request in uri mode.
            return new OpenRequest(uri, hasBase64 ? base64 : null, fileName, mimeType);
        }
    }

    public static final class OpenFilesRequest {
        final List<OpenRequest> files;

        private OpenFilesRequest(List<OpenRequest> files) {
            this.files = files;
        }

        /**
         * All entries are parsed and validated before openFiles copies anything, so one bad entry
         * rejects the whole call with nothing opened.
         */
        public static OpenFilesRequest fromCall(PluginCall call) throws RalriBexException {
            JSONArray rawFiles = call.getArray("files");
            if (rawFiles == null || rawFiles.length() == 0) {
                throw new RalriBexException("files must contain at least one file.", "INVALID_OPTIONS");
            }

            List<OpenRequest> files = new ArrayList<>();
            for (int i = 0; i < rawFiles.length(); i++) {
                JSONObject item;
                try {
                    // getJSONObject throws for entries that are not objects, such as strings or
                    // null.
                    item = rawFiles.getJSONObject(i);
                } catch (JSONException caught) {
                    throw new RalriBexException("Each file must be an object.", "INVALID_OPTIONS", caught);
                }
                files.add(OpenRequest.fromJson(item));
            }

            return new OpenFilesRequest(files);
        }
    }

    /**
     * The shareable FileProvider URI of a prepared copy, paired with the MIME type chosen for it.
     */
    private static final class PreparedFile {
        final Uri uri;
        final String mimeType;

        PreparedFile(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }
    }

    public static class RalriBexException extends Exception {
        /**
         * A short string such as "INVALID_OPTIONS" that the plugin passes as the rejection code.
         */
        private final String code;

        RalriBexException(String message, String code) {
            super(message);
            this.code = code;
        }

        RalriBexException(String message, String code, Throwable cause) {
            super(message, cause);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
