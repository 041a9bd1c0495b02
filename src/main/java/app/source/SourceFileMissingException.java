/*
 * Signals a missing source file; the one-argument constructor passes no output file and a fixed
 * message to MediaIOException.
 */
package app.source;

import java.io.File;

import media.MediaIOException;

public final class SourceFileMissingException extends MediaIOException {
    public SourceFileMissingException(File inputFile, File outputFile, String message) {
        super(inputFile, outputFile, message);
    }

    public SourceFileMissingException(File inputFile) {
        super(inputFile, null, "The source file doesn't exist.");
    }
}
