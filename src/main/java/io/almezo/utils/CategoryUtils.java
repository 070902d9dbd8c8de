package io.almezo.utils;

public class CategoryUtils {

    /**
     * The drawable id of the default logo for a category name, or 0 when there is none. The app
     * has no category logos yet, so every name gets 0 and callers keep their placeholder.
     */
    public static int GetDefaultLogo(String categoryName) {
        return 0;
    }
}
