/*
 * Immutable row of product data for a billing list, ordered by its numeric price so sorted rows
 * run from cheapest to most expensive.
 */
package com.mivonex.carcamerapro.billing.sku;

public class SkuRowData implements Comparable<SkuRowData> {

    private final String title;
    private final String description;
    private final String sku;
    private final String billingType;
    private final String price;
    /**
     * Numeric price used only for ordering and toString; the display text lives in price.
     */
    private final long priceAmount;

    public SkuRowData(String sku, String title, String price, String description, String billingType,
                      long priceAmount) {
        this.sku = sku;
        this.title = title;
        this.price = price;
        this.description = description;
        this.billingType = billingType;
        this.priceAmount = priceAmount;
    }

    public String getBillingType() {
        return billingType;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "SkuRowData{" +
                "sku='" + sku + '\'' +
                ", title='" + title + '\'' +
                ", price='" + price + '\'' +
                ", description='" + description + '\'' +
                ", billingType='" + billingType + '\'' +
                ", priceAmount=" + priceAmount +
                '}';
    }

    @Override
    public int compareTo(SkuRowData o) {
        // Compares explicitly instead of subtracting, since casting a long difference to int could
        // overflow; 990 against 1990 gives -1. Equal amounts give 0 whatever the sku, so products
        // at one price tie.
        return this.priceAmount > o.priceAmount ? 1 : this.priceAmount < o.priceAmount ?
                -1 : 0;
    }
}
