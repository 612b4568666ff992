/*
 * Defines an unchecked exception that carries only a message.
 */
package app.util;

public final class AppException extends RuntimeException {
    public AppException(String msg) { super(msg); }
}
