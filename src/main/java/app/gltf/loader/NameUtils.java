/*
 * String helpers for display names: one strips an extension through PathResolver, and the other
 * capitalises words.
 */
package app.gltf.loader;

public class NameUtils {
    public static String cleanName(String input) {
        return PathResolver.removePrintrExtension(input);
    }

    public static String capitalizeWords(String input) {
        if (input == null || input.isEmpty()) return input;
        StringBuilder sb = new StringBuilder(input.length());
        boolean capitalizeNext = true;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // Spaces and underscores are kept and mark the next character for uppercase, so
            // "my_model name" becomes "My_Model Name"; other letters are left as they are, so
            // "aBC" gives "ABC".
            if (c == ' ' || c == '_') {
                sb.append(c);
                capitalizeNext = true;
            } else {
                if (capitalizeNext) {
                    sb.append(Character.toUpperCase(c));
                    capitalizeNext = false;
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
