package org.tmatesoft.translator.repository;

/**
 * Which commits' metadata a push records: the parents' as well.
 */
public enum MetadataMode {
    METADATA_OF_PARENTS
}
