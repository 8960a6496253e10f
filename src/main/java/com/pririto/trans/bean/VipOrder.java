/*
 * A read-only order parsed by Gson from the server's JSON, with product nested as a
 * DataHelper.Product.
 */
package com.pririto.trans.bean;

import com.google.gson.annotations.SerializedName;
import com.pririto.trans.DataHelper;

/**
 * A membership order (v2/MakeMemberOrder). The order id is also the payno of the prepay calls;
 * state 0 means not paid yet.
 */
public class VipOrder {

    @SerializedName("orderid")
    private String orderid;
    @SerializedName("price")
    private String price;
    @SerializedName("state")
    private int state;
    @SerializedName("product")
    private DataHelper.Product product;

    public String getOrderId() {
        return orderid;
    }

    public String getPrice() {
        return price;
    }

    public int getState() {
        return state;
    }

    public DataHelper.Product getProduct() {
        return product;
    }
}
