/* Stand-in for the Confluence host API. */
package com.atlassian.renderer.v2.macro;

public class MacroException extends Exception {
    public MacroException(String message) { super(message); }

    public MacroException(Throwable cause) { super(cause.getMessage(), cause); }

    public MacroException(String message, Throwable cause) { super(message, cause); }
}
