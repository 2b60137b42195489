/*
 * Passes 8 to the shared from/to fragment; the second constructor also sets mode.
 */
package unnamed;

public class FromToZoneEndFragment extends FromToZoneFragment {
    public FromToZoneEndFragment() {
        super(8);
    }

    public FromToZoneEndFragment(int i) {
        super(8);
        mode = i;
    }
}
