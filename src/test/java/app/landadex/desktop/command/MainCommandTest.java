package app.landadex.desktop.command;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import picocli.CommandLine;

public class MainCommandTest {
    @Test public void bareRunChecksAndVersionPrintsTheProperty() {
        System.setProperty("landadex.version", "2.4.1");
        try {
            CommandLine cli = new CommandLine(MainCommand.INSTANCE);
            StringWriter out = new StringWriter();
            cli.setOut(new PrintWriter(out));
            assertEquals(0, cli.execute("--version"));
            assertEquals("2.4.1", out.toString().trim());

            PrintStream was = System.out;
            ByteArrayOutputStream bare = new ByteArrayOutputStream();
            System.setOut(new PrintStream(bare, true));
            int code;
            try { code = cli.execute(); } finally { System.setOut(was); }
            assertEquals(0, code);
            assertEquals("Up to date (version 2.4.1).", bare.toString().trim());
        } finally {
            System.clearProperty("landadex.version");
        }
    }
}
