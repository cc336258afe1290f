/*
 * Declares what a recommended-app view must support: preloading, visibility, and install start and
 * end callbacks by package name.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

public interface RecommendAppViewFunc {

    void preLoad();

    void setVisibility(int visibility);

    void startInstall(String pkName);

    void endInstall(boolean success, String pkName);

    boolean getType();
}
