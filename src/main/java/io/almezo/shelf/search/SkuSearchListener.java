package io.almezo.shelf.search;

import io.almezo.models.Sku;

/**
 * Told which SKU the user picked on the SKU search screen.
 */
public interface SkuSearchListener {
    void onSkuSelected(Sku sku);
}
