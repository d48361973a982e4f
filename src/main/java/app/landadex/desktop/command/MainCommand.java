package app.landadex.desktop.command;

import picocli.CommandLine.Command;

// SKELETON: to be written (issue 2)
@Command(name = "landadex")
public final class MainCommand {
    public static final MainCommand INSTANCE = new MainCommand();
}
