/*
 * Unchecked error carrying the id of a flag whose state may not be changed.
 */
package app.flags;

public class FlagNotOverridableException extends RuntimeException {
    private int flagId;
    public FlagNotOverridableException(int flagId) {
        this.flagId = flagId;
    }

    @Override
    public String getMessage() {
        return "Flag with id "+this.flagId+" is not overridable";
    }
}
