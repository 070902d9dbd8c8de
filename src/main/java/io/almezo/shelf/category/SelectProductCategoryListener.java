package io.almezo.shelf.category;

import io.almezo.models.ProductCategory;

/**
 * Told which leaf category the user picked on the category screen.
 */
public interface SelectProductCategoryListener {
    void onCategorySelected(ProductCategory category);
}
