// Stand-in for NewPipe Extractor's ServiceList: the one service the app uses.
package org.schabi.newpipe.extractor;

public final class ServiceList {
    public static final StreamingService YouTube = new StreamingService();

    private ServiceList() {}
}
