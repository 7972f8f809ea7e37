/*
 * A fix for the Robolectric host, not the app: the framework reads an APK's signed contents
 * through a memory map that a plain JVM cannot open, so PackageManager.getPackageArchiveInfo
 * with GET_SIGNING_CERTIFICATES fails on every signed APK. This feeds the same bytes from the file.
 */
package android.util.apk;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(DataDigester md, long offset, int size)
            throws IOException, DigestException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = (Long) ReflectionHelpers.getField(real, "mFilePosition") + offset;
        // The channel is left open: closing it would close the caller's descriptor.
        FileChannel file = new FileInputStream(fd).getChannel();
        ByteBuffer buf = ByteBuffer.allocate(size);
        while (buf.hasRemaining() && file.read(buf, start + buf.position()) > 0) { }
        buf.flip();
        md.consume(buf);
    }
}
