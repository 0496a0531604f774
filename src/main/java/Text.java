/*
 * Loads a UTF-8 resource into the static strings array, one entry per line, replacing any earlier
 * array. A backslash followed by n becomes a real newline, and carriage returns are dropped.
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public final class Text
{
    public static String[] strings;

    // load UTF-8 strings, one a line, "\n" standing for a line break
    public static void load(String fileName) throws IOException
    {
        InputStreamReader reader = new InputStreamReader(Text.class.getResourceAsStream(fileName), "UTF-8");
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();

        int chr;
        while((chr = reader.read()) != -1)
        {
            if(chr == '\n')
            {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            else if(chr == 'n' && line.length() > 0 && line.charAt(line.length() - 1) == '\\')
            {
                // line break
                line.setCharAt(line.length() - 1, '\n');
            }
            else if(chr != '\r')
            {
                line.append((char)chr);
            }
        }
        // The text after the last newline is kept too, so a file ending in a newline yields a
        // trailing empty string.
        lines.addElement(line.toString());
        reader.close();

        strings = new String[lines.size()];
        lines.copyInto(strings);
    }
}
