package internal.osp.oidp.utilities.keys.manager.fips;

/**
 * A place holder class to generate this package
 *
 *
 */
public class PlaceHolder {
    /**
     * Private constructor
     */
    private PlaceHolder() {
    }
}
