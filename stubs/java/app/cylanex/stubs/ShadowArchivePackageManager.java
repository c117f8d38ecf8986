/*
 * Stand-in for the device's signature check of an APK archive (PackageManager.
 * getPackageArchiveInfo with GET_SIGNING_CERTIFICATES): Robolectric reads the archive's manifest
 * but reports no signer, so this shadow verifies the archive's JAR signature and reports its
 * signers; an entry without a valid signature makes the archive unreadable (null), as on a device.
 * Registered for all runs through robolectric.properties.
 */
package app.cylanex.stubs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) {
            return super.getPackageArchiveInfo(path, flags);
        }
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null) return null;
        Set<Certificate> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                jar.getInputStream(entry).readAllBytes();
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return null;
                for (CodeSigner signer : codeSigners) {
                    signers.add(signer.getSignerCertPath().getCertificates().get(0));
                }
            }
            Signature[] signatures = new Signature[signers.size()];
            int index = 0;
            for (Certificate certificate : signers) signatures[index++] = new Signature(certificate.getEncoded());
            info.signingInfo = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signatures);
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }
}
