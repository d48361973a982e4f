/*
 * AppUpdater against the update stand-in: an APK whose signer is not the manifest's pin is
 * downloaded, refused and deleted, and nothing is readied for install.
 */
package com.almedex.assistant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    static final String PKG = "com.example.carapp";

    /**
     * Builds what the shadow package manager reports for PKG: the given versionCode and one
     * signature made from the cert bytes, set through the SigningInfo shadow.
     */
    static PackageInfo pkg(int versionCode, byte[] cert) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.versionCode = versionCode;
        pi.signingInfo = new SigningInfo();
        shadowOf(pi.signingInfo).setSignatures(new Signature[]{new Signature(cert)});
        return pi;
    }

    final ServiceController<AssistantService> service = Robolectric.buildService(AssistantService.class);

    @After public void tearDown() { service.destroy(); }

    @Test public void refusesAnApkNotSignedByThePin() throws Exception {
        Hosts.start();
        // Written before create(), so the service starts with the wake word off.
        RuntimeEnvironment.getApplication().getSharedPreferences("cfg", 0).edit()
                .putBoolean("wake_word", false).commit();
        AssistantService svc = service.create().get();
        byte[] pinned = "car app signer".getBytes(StandardCharsets.UTF_8);
        // The installed copy is version 41 signed by the pinned cert; the manifest offers 42, so
        // the update is newer than what is installed.
        shadowOf(svc.getPackageManager()).installPackage(pkg(41, pinned));
        byte[] apk = "apk signed by someone else".getBytes(StandardCharsets.UTF_8);
        StringBuilder sha = new StringBuilder();
        // Lowercase hex SHA-256 of the served bytes, so the manifest's hash matches the download
        // and only the signer is wrong.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b));
        Hosts.files.put("/apk/carapp.apk", apk);
        // The manifest's signer is certSha of the pinned cert, the same cert the installed version
        // carries.
        Hosts.files.put("/update/apps.json", new JSONObject().put("car_apps", new JSONArray().put(new JSONObject()
                .put("package", PKG).put("versionCode", 42).put("versionName", "4.2").put("size", 1000)
                .put("signer", AppUpdater.certSha(new Signature[]{new Signature(pinned)}))
                .put("sha256", sha).put("url", "https://car-updates.example/apk/carapp.apk")))
                .toString().getBytes(StandardCharsets.UTF_8));
        // What the package manager reads from the downloaded archive: right package and version,
        // another signer.
        File cached = new File(svc.getCacheDir(), "apps/" + PKG + ".apk");
        // Keyed by the cache path the archive lands at, so reading the downloaded file yields
        // version 42 signed by another cert.
        shadowOf(svc.getPackageManager()).setPackageArchiveInfo(cached.getPath(),
                pkg(42, "another signer".getBytes(StandardCharsets.UTF_8)));

        svc.apps.check();

        // The APK was fetched, so the refusal happens after the download, not when the manifest is
        // read.
        assertTrue(Hosts.requests.stream().anyMatch(r -> r.path.equals("/apk/carapp.apk")));
        // Nothing is readied for install.
        assertNull(svc.apps.ready);
        // The refused archive is deleted from the cache.
        assertFalse(cached.exists());
    }
}
