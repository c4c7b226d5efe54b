package com.velsadex.slib.business;

/**
 * One purchase of a shop item.
 */
public class SPayment {
    /**
     * Settable directly or through setShopItem; nothing here keeps it non-null.
     */
    public SShopItem shopItem;

    public void setShopItem(SShopItem shopItem) {
        this.shopItem = shopItem;
    }
}
