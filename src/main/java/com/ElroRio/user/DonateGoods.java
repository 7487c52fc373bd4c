/*
 * Serializable holder for a donation item's name, description, integer price and backPoints;
 * DonatePayActivity reads it from the "goods" intent extra.
 */
package com.ElroRio.user;

import java.io.Serializable;

public class DonateGoods implements Serializable {

    public String name;
    public String desc;
    public int price;
    public int backPoints;

    public DonateGoods(String name, String desc, int price, int backPoints) {
        this.name = name;
        this.desc = desc;
        this.price = price;
        this.backPoints = backPoints;
    }
}
