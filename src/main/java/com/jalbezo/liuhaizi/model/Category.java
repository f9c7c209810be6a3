/*
 * Fastjson model of a category and its sub-categories. @JSONField maps the "default_selected" and
 * "childrens" keys onto fields with different names. Every value is kept as a string, order
 * included, and toString builds a labelled dump of the fields.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class Category{
    public String name;
    public String id;
    public String order;
    @JSONField(name = "default_selected")
    public String defaultSelected;
    @JSONField(name = "childrens")
    public List<SubCategory> children;

    @Override
    public String toString() {
        return "MenusData [name=" + name + ", id=" + id + ", order=" + order
                + ", defaultSelected=" + defaultSelected + ", children="
                + children + "]";
    }
    
    public static class SubCategory{
        public String id;
        public String parent;
        public String name;
        public String order;
        @JSONField(name = "default_selected")
        public String defaultSelected;
        @Override
        public String toString() {
            return "Submenu [id=" + id + ", parent=" + parent + ", name="
                    + name + ", order=" + order + ", defaultSelected="
                    + defaultSelected + "]";
        }
    }
}
