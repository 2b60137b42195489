/*
 * Callback for a finished update: plain completion, or completion with a message.
 */
package unnamed;

public interface ResultListener {
   void onFinished();

   void onResult(String message);
}
