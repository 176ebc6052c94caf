/*
 * Receives the string result of an asynchronous lookup.
 */
package utils;

public interface ServerCallback{
    void onSuccess(String result);
}
