// Stand-in for the phone's package manager reading signatures: an archive's come from its own JAR
// signature, and the installed app carries the release certificate of stubs/release.p12.
package stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSigningPackageManager extends ShadowApplicationPackageManager {
  @Implementation
  @Override
  protected PackageInfo getPackageInfo(String name, int flags) throws PackageManager.NameNotFoundException {
    PackageInfo info = super.getPackageInfo(name, flags);
    if ((flags & PackageManager.GET_SIGNATURES) != 0) {
      try {
        // Here any package name gets the release.p12 certificate, whereas Android returns the
        // named installed package's own signing certificates.
        info.signatures =
            new Signature[] {new Signature(UpdateServer.keys("release.p12").getCertificate("release").getEncoded())};
      } catch (Exception failure) {
        throw new IllegalStateException(failure);
      }
    }
    return info;
  }

  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String path, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
    // Only JAR (v1) signatures are read here, whereas Android also verifies APK Signature Scheme
    // v2 and v3 blocks.
    if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signatures(path);
    return info;
  }

  /** The certificates that sign every entry alike, or null when an entry is unsigned or altered. */
  private static Signature[] signatures(String path) {
    Certificate[] signers = null;
    try (JarFile jar = new JarFile(path, true)) {
      for (JarEntry entry : Collections.list(jar.entries())) {
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
        jar.getInputStream(entry).readAllBytes();
        Certificate[] certificates = entry.getCertificates();
        if (certificates == null || (signers != null && !Arrays.equals(signers, certificates))) return null;
        signers = certificates;
      }
      Signature[] signatures = new Signature[signers.length];
      for (int i = 0; i < signers.length; i++) signatures[i] = new Signature(signers[i].getEncoded());
      return signatures;
    } catch (Exception failure) {
      return null;
    }
  }
}
