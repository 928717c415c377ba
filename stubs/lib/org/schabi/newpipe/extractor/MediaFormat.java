// Stand-in for NewPipe Extractor's MediaFormat: the formats the YouTube stand-in names.
package org.schabi.newpipe.extractor;

public enum MediaFormat { MPEG_4, M4A }
