// Stand-in for NewPipe Extractor (no registry here serves it): only the members the app calls.
// It keeps the Downloader handed to init; every info class fetches through it.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {
    private static Downloader downloader;

    private NewPipe() {}

    public static void init(Downloader d) { downloader = d; }

    public static Downloader getDownloader() { return downloader; }
}
