/*
 * Passes 7 to the shared from/to fragment; the two-argument constructor also sets mode and
 * nextParams.
 */
package unnamed;

public class FromToZoneStartFragment extends FromToZoneFragment {

    public FromToZoneStartFragment() {
        super(7);
    }

    public FromToZoneStartFragment(int i, int ai[]) {
        super(7);
        mode = i;
        nextParams = ai;
    }
}
