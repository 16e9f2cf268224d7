/*
 * Redirects System.out to a buffer around Runner.main, restores it in finally, and checks the
 * exact printed text: one error map, then "Comp not found".
 */
package net.openhft.compiler;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

public class RunnerTest {
    @Test
    public void printsTheSecondSourceErrorThenTheSummary() {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            Runner.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Each println ends with this separator.
        String n = System.lineSeparator();
        assertEquals("{kind=ERROR, line=230, column=13, message=<identifier> expected}" + n + "Comp not found" + n,
                captured.toString());
    }
}
