package vendors.grid;

/**
 * Gives the grid vendor that adds its capabilities to a remote session.
 */
public class VendorProvider {

    private static final SeleniumGridVendor VENDOR = new SeleniumGridVendor();

    public static SeleniumGridVendor getVendor() {
        return VENDOR;
    }
}
