/*
 * Empty subclass of the support-library Fragment that adds no behavior.
 */
package com.jalbezo.liuhaizi.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment{

}
