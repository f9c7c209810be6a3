/*
 * Response envelope that pairs a list of Merchandise with the common meta result.
 */
package com.jalbezo.liuhaizi.model;

import java.util.List;

public class CategoryDataResult {
    public List<Merchandise> data;
    public CommonHttpResult meta;

    @Override
    public String toString() {
        return "CategoryDataResult{" +
                "data=" + data +
                ", meta=" + meta +
                '}';
    }
}
