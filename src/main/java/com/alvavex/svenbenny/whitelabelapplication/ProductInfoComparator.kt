package com.alvavex.svenbenny.whitelabelapplication

import java.util.Comparator

/**
 * Orders products by their backend position, then newest release first, then issues before
 * subscriptions and by id. Two entries are equal only for the same product.
 */
class ProductInfoComparator : Comparator<ProductInfo> {
    override fun compare(a: ProductInfo, b: ProductInfo): Int = compareValuesBy(a, b,
            { it.position }, { -(it.releasedAt?.time ?: 0) }, { it.productType }, { it.id }, { it.downloadPath })
}
