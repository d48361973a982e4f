/*
 * Runs the MainCommand picocli tree on the arguments and exits with its code.
 */
import app.landadex.desktop.command.MainCommand;

import picocli.CommandLine;

/** Entry point. Just hands off to the picocli command tree. */
public class CliMain {
    public static void main(String[] args) {
        int code = new CommandLine(MainCommand.INSTANCE).execute(args);
        System.exit(code);
    }
}
