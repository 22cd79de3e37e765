package com.cydefen.sdk;

/**
 * An item bought in the app's store, with the store's receipt and its signature.
 */
public class PurchasedItem
{
    private final String itemId;
    private final String receipt;
    private final String signature;

    /**
     * Nothing is checked here; a receipt that doesn't validate comes back as
     * TANGO_SDK_PURCHASE_NOT_VALID.
     */
    public PurchasedItem(String itemId, String receipt, String signature)
    {
        this.itemId = itemId;
        this.receipt = receipt;
        this.signature = signature;
    }

    public String getItemId()
    {
        return itemId;
    }

    public String getReceipt()
    {
        return receipt;
    }

    public String getSignature()
    {
        return signature;
    }
}
