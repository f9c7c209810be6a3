/*
 * Wraps a single public CommonHttpResult field, meta, as the whole result of an order deletion.
 */
package com.jalbezo.liuhaizi.model.order;

import com.jalbezo.liuhaizi.model.CommonHttpResult;

public class OrderDeleteResult {
    public CommonHttpResult meta;
}
