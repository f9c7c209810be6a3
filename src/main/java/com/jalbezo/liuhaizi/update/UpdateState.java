/*
 * Declares five update-flow constants numbered 1 to 5, separate from the UpdateInfo state numbers.
 */
package com.jalbezo.liuhaizi.update;

/**
 * 类描述：升级状态常量
 */
public class UpdateState {

    public static final int CANCELED = 1;
    public static final int ERROR = 2;
    public static final int EXIT = 3;
    public static final int NOUPDATE = 4;
    public static final int SHOW = 5;


}
