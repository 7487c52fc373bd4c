// Stand-in for the pay SDK's order com.obvatec.pay.PayOrder (goods name, body, price in yuan, user
// id). Only the constructor the app calls.
package com.obvatec.pay;

public class PayOrder {

    public PayOrder(String name, String body, String price, String userId) {
    }
}
