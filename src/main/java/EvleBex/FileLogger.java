/*
 * Writes leveled log lines by opening the file in append mode on each call and closing it straight
 * after, so no handle stays open between calls.
 */
package EvleBex;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends log lines to a file.
 */
public class FileLogger {
	private final String path;

	private FileLogger(String path) {
		this.path = path;
	}

	public static FileLogger forPath(String path) {
		return new FileLogger(path);
	}

	/** Appends the text; the level (1 least, 3 most detail) is written before it. */
	public void log(int level, String text) {
		// Locks on the class rather than the instance, so two loggers for one path cannot
		// interleave lines.
		synchronized (FileLogger.class) {
			try (Writer w = new FileWriter(path, true)) {
				w.write("[" + level + "] " + text + System.lineSeparator());
			} catch (IOException e) {
				// A log that cannot be written does not stop the request.
			}
		}
	}
}
