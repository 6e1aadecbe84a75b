package standin;

import java.util.Arrays;

/**
 * What each command of a script printed, as the tests read it: its command line, then its output.
 */
public class Scripts {

    public static String[] outputs(Host host, String script) throws Exception {
        String[] parts = host.runScript(script).split("(^|\n)== ");
        return Arrays.copyOfRange(parts, 1, parts.length);
    }

    /** What the script's last command printed. */
    public static String last(Host host, String script) throws Exception {
        String[] outputs = outputs(host, script);
        return outputs[outputs.length - 1];
    }
}
