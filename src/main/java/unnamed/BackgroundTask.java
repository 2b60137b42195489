/*
 * Runs as an Android AsyncTask whose three callbacks each forward to an overridable hook:
 * background work goes to runInBackground, completion to notifyFinished and progress updates to
 * onProgress.
 */
package unnamed;

import android.os.AsyncTask;

public class BackgroundTask  extends AsyncTask<String, Integer, Void>
{

    private CountDownListener listener = null;
    public BackgroundTask(CountDownListener listener) {
        this.listener=listener;
    }

    protected Void runInBackground(String... params) { return null; }
    /**
     * Called on completion; a null listener is allowed, and then nothing is reported.
     */
    protected void notifyFinished(Void result) { if (listener!=null) listener.onFinished(); }
    protected void onProgress(Integer... values) { }

    @Override
    protected Void doInBackground(String... params) {
        return runInBackground(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        notifyFinished(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onProgress(values);
    }
}
