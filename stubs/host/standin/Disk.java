// Stand-in for the device's file system figures (Robolectric's StatFs knows only the paths that a test
// registers): the free and total space of the path asked about, as this machine's file system has them.
package standin;

import android.os.StatFs;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StatFs.class)
public class Disk {
    private File path;

    @Implementation
    protected void __constructor__(String path) { this.path = new File(path); }

    @Implementation
    protected long getAvailableBytes() { return path.getUsableSpace(); }

    @Implementation
    protected long getTotalBytes() { return path.getTotalSpace(); }
}
