/*
 * Reports an error identified by a tag of type T, and a title string.
 */
package com.jalbezo.liuhaizi.callback;

public interface WebDataCallback<T>{
    void onReceivedError(T tag);

    void setTitle(String title);
}
