package org.tmatesoft.translator.util;

import java.io.File;

/**
 * The link between the Git repository at the given path and a Subversion repository cannot be read.
 */
public class LinkLookupException extends TranslatorException {

    public LinkLookupException(File link, String format, Object... args) {
        super(String.format(format, args), null);
    }
}
