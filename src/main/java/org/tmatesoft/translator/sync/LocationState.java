package org.tmatesoft.translator.sync;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The outcome of a location's last sync, written to the layout's report file on flush().
 */
public class LocationState {

    private final File reportFile;
    private Throwable failure;

    LocationState(File reportFile) {
        this.reportFile = reportFile;
    }

    public LocationState fail(Throwable failure) {
        this.failure = failure;
        return this;
    }

    public void flush() {
        final StringWriter report = new StringWriter();
        if (failure != null) {
            failure.printStackTrace(new PrintWriter(report));
        }
        try {
            reportFile.getParentFile().mkdirs();
            Files.write(reportFile.toPath(), report.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the log has the failure as well
        }
    }
}
