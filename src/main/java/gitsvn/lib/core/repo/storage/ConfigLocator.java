package gitsvn.lib.core.repo.storage;

/**
 * The synced Subversion repository is the local path that the Git config names
 * (translator.<name>.path).
 */
public class ConfigLocator implements Locator {
}
