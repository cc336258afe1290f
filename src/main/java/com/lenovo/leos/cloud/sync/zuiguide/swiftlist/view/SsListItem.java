/*
 * Base type for the swift-list row holders in this package, adding nothing to
 * IViewHolder.DefaultImp.
 */
package com.lenovo.leos.cloud.sync.zuiguide.swiftlist.view;

import com.lenovo.base.lib.swiftlist.IViewHolder;

public abstract class SsListItem extends IViewHolder.DefaultImp {}
