package app.gltf.loader;

/**
 * A conversion failure: a short message shown in the HUD's error list and the details behind it.
 */
public class ConversionError {
    private final String message;
    private final String details;

    /**
     * Either part may be null; describe and detail pass it through unchanged.
     */
    public ConversionError(String message, String details) {
        this.message = message;
        this.details = details;
    }

    public String describe() {
        return message;
    }

    public String detail() {
        return details;
    }

    /**
     * Only an error with details has something more to show on its own screen.
     */
    public boolean isClickable() {
        // An empty string counts as no details, the same as null.
        return details != null && !details.isEmpty();
    }
}
