/*
 * Stand-in for the device's rename(2) behind android.system.Os.rename, which Robolectric's
 * libcore leaves as a no-op: the file is moved in one step, replacing the target, on Java's
 * file system. Registered for all runs through robolectric.properties.
 */
package app.cylanex.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ShadowLinuxRename extends ShadowLinux {
    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.move(Path.of(oldPath), Path.of(newPath), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failed) {
            throw new ErrnoException("rename", OsConstants.EIO, failed);
        }
    }
}
