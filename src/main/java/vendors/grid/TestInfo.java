/*
 * Supplies a test's name and metadata key to callers.
 */
package vendors.grid;

public interface TestInfo {
    public String getTestname();
    public Object getMetaKey();
}
