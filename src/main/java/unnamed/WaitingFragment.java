/*
 * Shows a "please wait" screen with a spinning image and, as a DataListener, picks the next step
 * when onDataAvailable names a finished process. A pending error message takes precedence and
 * leads to an ErrorFragment. The two information-process names lead to an AuskunftManager result
 * fragment with the flag true or false. The GIS process name works out top-selling products,
 * returns the ExternalConnector to the calling activity and finishes it. Other names do nothing.
 * The activity's waiting state is entered in onStart and left in onStop, and also in the error
 * branch.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import de.norlalin.htd.android.lib.HTDActivity;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.ExternalConnector;

import java.util.HashMap;
import java.util.List;

public class WaitingFragment extends BaseFragment implements DataListener {

	private ExternalConnector extConnector = null;
	
	public WaitingFragment() {
	}
	
	/**
	 * @param extConnector external connector
	 */
	public WaitingFragment(ExternalConnector extConnector) {
		// The connector is only used by the GIS branch; the no-argument constructor leaves it
		// null.
		this.extConnector = extConnector;
	}
	
	@Override
	protected String getLogTag() {
		return "WaitingFragment";
	}
	
	@Override
	public void onDataAvailable(String viewName) {
		Log.i(getLogTag(), "onDataAvailable");
		
		BaseFragment fragment = null;
		boolean addToStack = false;
		
		String errorMessage = ProcessDataHandler.takePendingMessage();;
		
		// Any error wins over the view name; the activity leaves its waiting state before the
		// error screen shows.
		if (StringUtils.isNotEmpty(errorMessage)) {
			showError(errorMessage, getString(R.string.msg_FehlerVerarb));
			if (getActivity() != null) {
				fragment = new ErrorFragment();
				addToStack = false;
				HTDActivity callerActivity = (HTDActivity) getActivity();
				callerActivity.leaveWaitingState();
				callerActivity.showFragment(fragment, addToStack);
			}
		}
		else
		if (viewName.compareTo("ext.AuskunftsAnfrageProzess") == 0) {
			fragment = AuskunftManager.buildResultFragment(true);
			addToStack = false;
			if (getActivity() != null) {
				HTDActivity callerActivity = (HTDActivity) getActivity();
				callerActivity.showFragment(fragment, addToStack);
			}
		}
		else
		if (viewName.compareTo("generic.AuskunftProzess") == 0) {
			fragment = AuskunftManager.buildResultFragment(false);
			addToStack = false;
			if (getActivity() != null) {
				HTDActivity callerActivity = (HTDActivity) getActivity();
				callerActivity.showFragment(fragment, addToStack);
			}
		}
		else if (viewName.compareTo("generic.GisServiceProcess") == 0) { // external connector view name
			if (getActivity() != null) {
				List<GisObject> l = ProcessDataHandler.getAreaQualifications();
				
				TariffStore tariffStore = TicketNavigator.getTicketStore(getActivity());
				// iterate through all tariffs - check which tariffs have same area/qual
				// those are the topseller
				List<Product> le = tariffStore.getTopsellerEntries();
				HashMap<Integer, String> topSellers = new HashMap<Integer, String>();

				for (Product e : le) {
					for (GisObject g : l) {
						// A product matches when mask 1 holds exactly the area's bit and mask 5
						// exactly the qualification's bit. For example, area 3 needs 1L<<2 = 4,
						// and qualification 1 needs 1.
						if (e.getMasks()[1] == (1L << (int) (g.getArea() - 1)) && e.getMasks()[5] == (1L << (int) (g.getQual() - 1))) {
							Log.i(getLogTag(), "addTopseller: " + e.getName());
							// Keyed by product index plus one, so a product matching several
							// objects is stored once.
							topSellers.put(e.getIndex() + 1, e.getName());
						}
					}
				}
				extConnector.setTopsellers(topSellers);
				
				Log.v(getLogTag(), "finishForResult!");
				
				Intent returnIntent = new Intent();
				returnIntent.putExtra("EXTERNAL_CONNECTOR", extConnector);
				// The filled connector goes back as the EXTERNAL_CONNECTOR extra with RESULT_OK,
				// and the activity then closes.
				getActivity().setResult(Activity.RESULT_OK, returnIntent);                
				getActivity().finish();
				
				return;
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View wFview = inflater.inflate(R.layout.frag_waiting, container, false);
		((TextView)wFview.findViewById(R.id.htd_frag_waiting_text)).setText(getString(R.string.msg_BitteWarten));
		
		return wFview;
	}
	
	@Override
	public void onStart() {
		final HTDActivity callerActivity = (HTDActivity) getActivity();
		
		// Enters the waiting state before the base start; onStop leaves it again.
		callerActivity.enterWaitingState();

		super.onStart();
		((ImageView)findView(R.id.htd_frag_waiting_image)).startAnimation(AnimationUtils.loadAnimation(callerActivity, R.anim.htd_progress_dialog_animation));
	}
	
	@Override
	public void onStop() {
		
		((HTDActivity)getActivity()).leaveWaitingState();
		
		super.onStop();
	}
}
