package app.gltf.loader;

public class TextUtils {

    /**
     * Passes the given name through {@link PathResolver}.
     *
     * @param name the original name
     * @return the resolved name
     */
    public static String cleanName(String name) {
        // The cleaning rule is defined entirely by PathResolver.
        return PathResolver.removePrintrExtension(name);
    }

    /**
     * Capitalizes the first letter of every word separated by space or underscore.
     * Other characters are left unchanged.
     *
     * @param text input text
     * @return capitalized text
     */
    public static String capitalizeWords(String text) {
        // Null and empty inputs are returned unchanged.
        if (text == null || text.isEmpty()) return text;

        StringBuilder result = new StringBuilder(text.length());
        boolean capitalizeNext = true;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // Separators are kept and mark the next character for upper case, so "a__b" becomes
            // "A__B"; other characters keep their case.
            if (c == ' ' || c == '_') {
                result.append(c);
                capitalizeNext = true;
            } else {
                if (capitalizeNext) {
                    result.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                } else {
                    result.append(c);
                }
            }
        }

        return result.toString();
    }
}
