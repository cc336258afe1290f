/*
 * Declares a BaseFragment subclass with no members of its own, so it behaves exactly like
 * BaseFragment.
 */
package com.lenovo.leos.cloud.sync.contact.fragment;

public class TimeMachineFragment extends BaseFragment {
}
