/*
 * The command-line tree's root: standard --help and --version (the version from UpdateChecker), and,
 * run with no option, one update check whose outcome it prints.
 */
package app.landadex.desktop.command;

import app.landadex.engine.UpdateChecker;

import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;

/** Root command; a bare run checks for an update. */
@Command(name = "landadex", mixinStandardHelpOptions = true,
        versionProvider = MainCommand.Version.class,
        description = "Checks for a newer version of the program.")
public final class MainCommand implements Runnable {

    public static final MainCommand INSTANCE = new MainCommand();

    private MainCommand() { }

    @Override public void run() {
        String found = UpdateChecker.INSTANCE.check();
        System.out.println(found == null
                ? "Up to date (version " + UpdateChecker.INSTANCE.currentVersion() + ")."
                : "Update available: version " + found + ".");
    }

    /** Hands picocli the running version for --version. */
    static final class Version implements IVersionProvider {
        @Override public String[] getVersion() {
            return new String[] { UpdateChecker.INSTANCE.currentVersion() };
        }
    }
}
