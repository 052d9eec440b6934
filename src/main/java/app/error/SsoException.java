/*
 * Checked exception that carries only a message, which is passed to Exception.
 */
package app.error;

public class SsoException extends Exception {

    public SsoException(String message, int errorCode){
        super(message);
    }
}
