package gitsvn.lib.core.repo.storage;

/**
 * How a synced Subversion repository is found from the Git repository.
 */
public interface Locator {
}
