/*
 * Receives a finished request's response text, or null if the request failed.
 */
package rs.synedor.rampe.download;

public interface AsyncResult {
    void processFinish(String output);
}
