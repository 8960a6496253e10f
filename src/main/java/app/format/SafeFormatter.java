package app.format;

import java.util.Formatter;

/**
 * Runs the format string through a Formatter and swallows any error it raises.
 */
public class SafeFormatter {
    public static void formatQuietly(String format, Object... args) {
        try {
            if (format.contains("%")) {
                String result = new Formatter().format(format, args).toString();
            } else {
                if (args != null) {
                    String item = (String) args[0];
                }
            }
        } catch (Throwable e) {

        }
    }
}
