import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import ZalvoTix.ResourceText;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The text resource t as ResourceText splits it: CRLF lines, '#' parts. */
public class DataTest {

    @Test
    public void splitByMakesPartsBetweenSeparators() {
        // Empty parts are kept: doubled separators, a trailing separator, and an empty string each
        // yield an empty part.
        assertArrayEquals(new String[] {"a", "b"}, ResourceText.splitBy("a\r\nb", "\r\n"));
        assertArrayEquals(new String[] {"A", "", "B"}, ResourceText.splitBy("A##B", "#"));
        assertArrayEquals(new String[] {"a", ""}, ResourceText.splitBy("a#", "#"));
        assertArrayEquals(new String[] {""}, ResourceText.splitBy("", "#"));
    }

    @Test
    public void everyLineHasThePartsThatItsReadersIndex() throws Exception {
        String text = new String(Files.readAllBytes(Paths.get("src/main/resources/t")), StandardCharsets.US_ASCII);
        String[] lines = ResourceText.splitBy(text, "\r\n");
        // line number, parts: splash and screen 14, menus, statistics, ON, OFF, pause, screens 12, 13, SMS form
        int[][] parts = {{1, 6}, {2, 5}, {3, 3}, {4, 3}, {5, 6}, {6, 5}, {7, 3}, {8, 8}, {11, 1}, {12, 1}, {13, 3},
            {27, 5}, {28, 5}, {29, 3}};
        // Line numbers are 1-based, so line n is lines[n - 1].
        for (int[] line : parts)
            assertEquals("line " + line[0], line[1], ResourceText.splitBy(lines[line[0] - 1], "#").length);
        for (int line = 14; line <= 22; line++)
            assertTrue("line " + line, lines[line - 1].length() > 0 && lines[line - 1].indexOf('#') < 0);
    }
}
