package net.teltavia.update;

/**
 * Checked exception DFUUpdate throws for network, parsing and server error failures.
 */
public class DFUUpdateException extends Exception {
    public DFUUpdateException(String message) {
        super(message);
    }

    public DFUUpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
