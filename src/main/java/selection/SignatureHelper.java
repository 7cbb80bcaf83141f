package selection;

/**
 * Takes the stamp the user picked for a stamp field: PageViewFragment keeps the helper the page
 * layer hands it and passes the chosen stamp's file path on when StampActivity returns.
 */
public interface SignatureHelper {
    void onStampSelected(String filePath);
}
