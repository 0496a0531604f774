/*
 * Loads /text.lng and checks that a line's position is its index in Text.strings, blank lines stay
 * empty, and strings may hold newlines.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TextTest
{
    @Test
    public void lineNumbersAreIndicesAndBackslashNBreaksALine() throws Exception
    {
        Text.load("/text.lng");
        assertEquals("NEW GAME", Text.strings[2]);
        assertEquals("LEVEL ", Text.strings[18]);
        assertEquals("", Text.strings[21]);
        assertEquals("NO MOVES LEFT!\nPRESS 5 TO\nTRY AGAIN.", Text.strings[32]);
    }
}
