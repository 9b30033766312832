/*
 * Drives the RalriBex plugin through the bridge to check how it hands documents to WPS Office.
 * Availability depends on whether the WPS activity is installed and takes VIEW intents for
 * application types. openFile and openFiles take plain paths, file URIs, content URIs, or base64
 * with a file name. Each test gets a new app from startApp, and installWps must run before any
 * call that should succeed. assertOpenedInWps checks the started intent and reads the copy back
 * through the app's FileProvider. assertRejected checks the error code of a failed call.
 */
package com.jalvemex.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RalriBexPluginTest {

    /**
     * Both the package and the activity class must match the component of the started intent.
     */
    private static final ComponentName WPS = new ComponentName(
        "cn.wps.moffice_eng",
        "cn.wps.moffice.documentmanager.PreStartActivity2"
    );
    private static final String PDF = "application/pdf";
    /**
     * Every source holds these same bytes, so any copy read back through the provider can be
     * compared byte for byte.
     */
    private static final byte[] CONTENT = "%PDF-1.4 recorder".getBytes(StandardCharsets.UTF_8);

    private MainActivity activity;

    @Before
    public void startApp() {
        activity = AppHarness.start();
    }

    /** WPS Office is another app: the host is told it is installed and resolves its viewer. */
    private void installWps() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = WPS.getPackageName();
        // Registers the package and the activity, and gives the activity a VIEW filter, so a VIEW
        // intent for an application type resolves to it.
        shadowOf(activity.getPackageManager()).installPackage(info);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(WPS);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(WPS, filter);
    }

    private File sourceFile(String name) throws Exception {
        // Writes CONTENT under the app's files folder; the name's extension is what the MIME type
        // is expected to come from when no mimeType is given.
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), CONTENT);
        return file;
    }

    private JSONObject call(String method, String options) throws Exception {
        return AppHarness.call(activity, "RalriBex", method, options);
    }

    private byte[] readThroughProvider(Uri uri) throws Exception {
        // The content resolver goes through the FileProvider, so a copy that no longer exists
        // throws FileNotFoundException; the base64 test relies on this.
        try (InputStream in = activity.getContentResolver().openInputStream(uri); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Asserts that WPS was started to view one copy with read and write grants; returns the copy. */
    private Uri assertOpenedInWps(JSONObject answer, String mimeType) throws Exception {
        // The whole answer is the failure message, so a failed assertion shows the plugin's error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        // getNextStartedActivity removes the intent from Robolectric's queue and gives null when
        // nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(WPS, intent.getComponent());
        assertEquals(mimeType, intent.getType());
        // Masking ignores other flags: flags with read, write and other bits set, masked with 3 (1
        // | 2), give 3, while a missing grant gives 1 or 2.
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, intent.getFlags() & grants);
        Uri uri = intent.getData();
        assertEquals("content", uri.getScheme());
        // The plugin's own authority, not the source's, shows that a copy is handed over even for
        // a foreign content URI.
        assertEquals("com.jalvemex.recorder.ralribex.fileprovider", uri.getAuthority());
        assertArrayEquals(CONTENT, readThroughProvider(uri));
        return uri;
    }

    private void assertRejected(String code, JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        // The code is read from error.code of the answer.
        assertEquals(answer.toString(), code, answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void isAvailableOnlyWithWps() throws Exception {
        // Before installWps nothing resolves, so available is false and reason is UNAVAILABLE;
        // afterwards the reason key is absent, not empty.
        JSONObject without = call("isAvailable", "{}").getJSONObject("data");
        assertFalse(without.getBoolean("available"));
        assertEquals("android", without.getString("platform"));
        assertEquals("UNAVAILABLE", without.getString("reason"));

        installWps();
        JSONObject with = call("isAvailable", "{}").getJSONObject("data");
        assertTrue(with.getBoolean("available"));
        assertEquals("android", with.getString("platform"));
        assertFalse(with.has("reason"));
    }

    @Test
    public void openFileHandsAPlainPathToWps() throws Exception {
        installWps();
        String path = sourceFile("report.pdf").getAbsolutePath();

        // No mimeType is given, so PDF must come from the .pdf extension.
        assertOpenedInWps(call("openFile", "{\"uri\":\"" + path + "\"}"), PDF);
    }

    @Test
    public void openFileHandsAFileUriToWpsWithTheGivenMimeType() throws Exception {
        installWps();
        String uri = Uri.fromFile(sourceFile("notes.bin")).toString();

        // The given mimeType must win over the .bin extension.
        assertOpenedInWps(call("openFile", "{\"uri\":\"" + uri + "\",\"mimeType\":\"text/plain\"}"), "text/plain");
    }

    @Test
    public void openFileCopiesAContentUri() throws Exception {
        installWps();
        Uri source = Uri.parse("content://com.example.docs/files/report.pdf");
        // No real provider backs this URI; registerInputStream makes the resolver return CONTENT
        // for it.
        shadowOf(activity.getContentResolver()).registerInputStream(source, new ByteArrayInputStream(CONTENT));

        assertOpenedInWps(call("openFile", "{\"uri\":\"" + source + "\"}"), PDF);
    }

    @Test
    public void openFileDecodesBase64WithADataPrefixAndDeletesTheCopiesOfTheCallBefore() throws Exception {
        installWps();
        // NO_WRAP keeps the base64 on one line, so it fits in the JSON string without escapes; the
        // data: prefix must be cut off by the plugin.
        String base64 = "data:application/pdf;base64," + Base64.encodeToString(CONTENT, Base64.NO_WRAP);
        Uri first = assertOpenedInWps(call("openFile", "{\"base64\":\"" + base64 + "\",\"fileName\":\"scan.pdf\"}"), PDF);

        // A File joined into a string gives its path, which is absolute here because getFilesDir
        // is absolute.
        assertOpenedInWps(call("openFile", "{\"uri\":\"" + sourceFile("next.pdf") + "\"}"), PDF);
        // The second call removed the first call's copy, so reading its URI fails.
        assertThrows(FileNotFoundException.class, () -> readThroughProvider(first));
    }

    @Test
    public void openFilesSendsAllCopiesReadOnlyInOneIntentAndTakesJsonNullsAsAbsent() throws Exception {
        installWps();
        String path = sourceFile("same.pdf").getAbsolutePath();

        // The same path twice; the second entry's JSON nulls must count as missing fields, not as
        // values that conflict with uri.
        JSONObject answer = call("openFiles", "{\"files\":[{\"uri\":\"" + path + "\"},"
            + "{\"uri\":\"" + path + "\",\"base64\":null,\"fileName\":null,\"mimeType\":null}]}");

        assertTrue(answer.toString(), answer.getBoolean("success"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        assertEquals(WPS, intent.getComponent());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertEquals(0, intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Distinct URIs show that each entry gets its own copy, even from the same source.
        assertNotEquals(uris.get(0), uris.get(1));
        for (Uri uri : uris) {
            assertArrayEquals(CONTENT, readThroughProvider(uri));
        }
    }

    @Test
    public void anEmptyBase64MeansUriMode() throws Exception {
        installWps();
        String path = sourceFile("plain.pdf").getAbsolutePath();

        // An empty base64 next to uri is not a conflict; the path is used.
        assertOpenedInWps(call("openFile", "{\"uri\":\"" + path + "\",\"base64\":\"\"}"), PDF);
    }

    @Test
    public void rejectsOpeningWithoutWps() throws Exception {
        // Valid sources are still refused while WPS is missing.
        assertRejected("UNAVAILABLE", call("openFile", "{\"uri\":\"" + sourceFile("a.pdf") + "\"}"));
        assertRejected("UNAVAILABLE", call("openFiles", "{\"files\":[{\"uri\":\"" + sourceFile("b.pdf") + "\"}]}"));
    }

    @Test
    public void rejectsInvalidOptions() throws Exception {
        installWps();
        String path = sourceFile("c.pdf").getAbsolutePath();
        String noExtension = sourceFile("noextension").getAbsolutePath();
        // In order: no source, both uri and base64, base64 without fileName, fileName without
        // extension, path without extension, empty list, and a list entry that is a string instead
        // of an object.
        String[][] calls = {
            {"openFile", "{}"},
            {"openFile", "{\"uri\":\"" + path + "\",\"base64\":\"AAAA\",\"fileName\":\"c.pdf\"}"},
            {"openFile", "{\"base64\":\"AAAA\"}"},
            {"openFile", "{\"base64\":\"AAAA\",\"fileName\":\"scan\"}"},
            {"openFile", "{\"uri\":\"" + noExtension + "\"}"},
            {"openFiles", "{\"files\":[]}"},
            {"openFiles", "{\"files\":[\"" + path + "\"]}"},
        };
        for (String[] c : calls) {
            assertRejected("INVALID_OPTIONS", call(c[0], c[1]));
        }
        // None of the rejected calls started any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rejectsMissingFilesAndBadBase64() throws Exception {
        installWps();
        // A path in the files folder that was never written gives FILE_NOT_FOUND.
        assertRejected("FILE_NOT_FOUND", call("openFile", "{\"uri\":\"" + new File(activity.getFilesDir(), "gone.pdf") + "\"}"));
        // Five base64 characters leave one over, which cannot form a byte, so decoding fails; the
        // four-character "AAAA" above decodes.
        assertRejected("BASE64_DECODE_FAILED", call("openFile", "{\"base64\":\"AAAAA\",\"fileName\":\"x.pdf\"}"));
    }
}
