/*
 * Variant of the shared from/to selection fragment that passes 9 to its base constructor.
 */
package unnamed;

public class FromToZoneAnyFragment extends FromToZoneFragment {
    public FromToZoneAnyFragment() {
        super(9);
    }
}
