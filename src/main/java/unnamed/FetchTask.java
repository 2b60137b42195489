/*
 * Runs one HTTPS fetch as an AsyncTask: the background step builds an HttpsRequestHandler from the
 * tag and three string parameters, sends it through HttpsConnection and passes any non-null
 * response to ProcessDataHandler. Afterwards, on the UI thread, it dismisses the optional dialog
 * and notifies the listener.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.AsyncTask;

import org.w3c.dom.Element;

public class FetchTask extends AsyncTask  {
    private DataListener callback = null;
    private DialogInterface dialog = null;
    private final String tag;
    private HttpsRequestHandler request = null;
    private boolean forceReload = false;

    public FetchTask(DataListener callback, DialogInterface dialog, String defaultId) {
        this.dialog = dialog;
        this.callback = callback;
        this.tag = defaultId;
        this.request = null;
        forceReload =false;
    }

    public FetchTask(DataListener callback,
                    DialogInterface dialog, String defaultId,
                    boolean forceReload) {
        this.dialog = dialog;
        this.callback = callback;
        this.tag = defaultId;
        this.request = null;
        this.forceReload = forceReload;
    }

    /**
     * params needs at least three strings, used in order after tag. The request is kept in the
     * field so that ProcessDataHandler gets the same object that was sent. A null response skips
     * processing.
     */
    protected Void fetchData(String... params) {
        request = new HttpsRequestHandler(tag, params[0], params[1], params[2], forceReload);
        Element response = HttpsConnection.sendRequest(request);
        if (response != null) {
            ProcessDataHandler.processResponse(response, request);
        }
        return null;
    }

    protected void reportProgress(Integer... progress) {
    }

    /**
     * Dialog errors are swallowed so the listener still gets the tag, even when the fetch produced
     * nothing.
     */
    protected void finishFetch(Void result) {
        try{
            if (dialog!=null)
                dialog.dismiss();
        } catch (Exception e){}
        if(callback != null)
            callback.onDataAvailable(tag);
    }

    @Override
    protected Object doInBackground(Object... params) {
        // copyOf retypes the arguments to String[]; a non-String argument throws
        // ArrayStoreException.
        return fetchData(java.util.Arrays.copyOf(params, params.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object result) {
        finishFetch((Void) result);
        
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        reportProgress((Integer[]) values);
    }
}
