/*
 * Asks for confirmation, then deletes a set of cycle paths by id in the background and tells a
 * listener when the batch is done. After OK, a second dialog with progress appears. An AsyncTask
 * looks each id up through the CyclePathDBHelper and starts one CyclePathRemover per path found. A
 * shared AtomicInteger counts ids that are either missing or whose removal has finished. Whichever
 * code sees the count reach the set size, a remover callback or onPostExecute, clears the set,
 * dismisses the progress dialog and calls listener.onFinished(true, null).
 */
package com.ixvatro.cycleCommon.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.ixvatro.common.util.IGenericProgressListener;
import com.ixvatro.cycleCommon.R;
import com.ixvatro.cycleCommon.controllers.CyclePathDBHelper;
import com.ixvatro.cycleCommon.model.CyclePath;
import com.ixvatro.cycleCommon.ui.CustomDialogDesigner;
import com.ixvatro.cycleCommon.util.storage.CyclePathRemover;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class BatchDeletionDialog {

	private Context context = null;
	private CyclePathDBHelper dbHelper = null;

	public BatchDeletionDialog(Context context, CyclePathDBHelper dbHelper){
		this.context = context;
		this.dbHelper = dbHelper;
	}

	/**
	 * The caller's set is read by the background loop and emptied once the batch completes, so the
	 * caller sees it cleared afterwards.
	 */
	public void show(final Set<Long> cyclePathIDs, final IGenericProgressListener listener){
		CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(this.context);
		builder.setTitle(R.string.deleting);
		builder.setMessage(R.string.question_deletion_of_cycle_paths);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();

				CustomDialogDesigner.Builder builder = new CustomDialogDesigner.Builder(BatchDeletionDialog.this.context);
				builder.setTitle(R.string.deleting);
				builder.setMessage(R.string.prepare_deletion);
				builder.setShowProgress(true);

				final Dialog dialog2 = builder.create();
				dialog2.show();

				//delete the selected cycle paths in the background
				AsyncTask<Void, Void, Void> cyclePathsLoader = new AsyncTask<Void, Void, Void>() {

					// Shared between the loop and every remover callback; it is compared with
					// cyclePathIDs.size() to detect that the last id is done.
					final AtomicInteger counter = new AtomicInteger(0);

					@Override
					protected void onPreExecute() {
					}

					@Override
					protected Void doInBackground(Void... arg0) {

						for (Long cyclePathID : cyclePathIDs) {
							CyclePath cp = BatchDeletionDialog.this.dbHelper.getCyclePath(cyclePathID);
							// An id with no stored path starts no removal and counts as done.
							if (cp == null) {
								counter.getAndIncrement();
							} else {

								((CustomDialogDesigner) dialog2).setMessage(cp.getTitle());

								final CyclePathRemover cpr = new CyclePathRemover(
										BatchDeletionDialog.this.dbHelper, new IGenericProgressListener() {

									@Override
									public void onStarted() {
									}

									@Override
									public void onProgress(long position, long max) {
									}

									@Override
									public void onFinished(boolean successful, String errorMessage) {

										counter.getAndIncrement();

										// With three ids of which one is missing, the loop leaves
										// the counter at 1; the two removals raise it to 2 and
										// then 3, so the remover that finishes last ends the
										// batch.
										if (counter.get() == cyclePathIDs.size()) {

											cyclePathIDs.clear();
											dialog2.dismiss();

											if (listener != null) {
												listener.onFinished(true, null);
											}
										}
									}
								},
								BatchDeletionDialog.this.context);

								// Each found path gets its own remover, executed with a
								// one-element array.
								cpr.execute(new CyclePath[]{cp});
							}
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// The counter is full here only when no removal is left to report the
						// end, e.g. for an empty selection or ids without a stored path.
						if (counter.get() == cyclePathIDs.size()) {
							cyclePathIDs.clear();
							dialog2.dismiss();
							if (listener != null) {
								listener.onFinished(true, null);
							}
						}
					}

				};
				cyclePathsLoader.execute();
			}

		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});

		Dialog dialog = builder.create();
		dialog.show();
	}
}
