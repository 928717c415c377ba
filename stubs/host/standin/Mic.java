// Stand-in for the device's microphone, where Robolectric's MediaRecorder writes no file: a shadow
// of MediaRecorder that, on stop, writes what the microphone "heard" (the clip set here) to the
// recorder's output file. Registered for every run in robolectric.properties.
package standin;

import android.media.MediaRecorder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Mic extends ShadowMediaRecorder {
    /** What the microphone hears; null records nothing. */
    public static volatile File clip;

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try {
            if (clip != null && getOutputPath() != null)
                Files.copy(clip.toPath(), new File(getOutputPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
