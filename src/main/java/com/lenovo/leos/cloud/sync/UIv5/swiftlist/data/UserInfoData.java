/*
 * Holds the user name, account name and storage space for the user info card, plus a flag for a
 * running background task. New values arrive either as a ready instance or as action codes with a
 * string map. Both updateData paths compare against the current state, copy only on a difference
 * and return true to signal a redraw. refreshData tracks the task flag on its own, because equals
 * and copyData both ignore hasTask.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.UserSpace;

import java.util.HashSet;
import java.util.Map;

public class UserInfoData extends MainListData {

    public String userName;
    public UserSpace userSpace;
    public String userAccountName;
    /**
     * Only refreshData changes this flag; equals and copyData leave it out.
     */
    public boolean hasTask=false;



    private UserInfoData(){
        super(null,null);
    }
    public static UserInfoData newData(){
        return new UserInfoData();
    }
    /**
     * Copies references for the three profile fields and leaves hasTask unchanged.
     */
    private void copyData(UserInfoData other){
        this.userName=other.userName;
        this.userSpace=other.userSpace;
        this.userAccountName=other.userAccountName;
    }
    public String toString() {
        // For example, name u with 5 remaining of 10 gives "u,5/10"; with no space it gives
        // "u,null".
        return this.userName+","+(this.userSpace==null? "null":(this.userSpace.getRemainSpaceSize()+"/"+this.userSpace.getAllSpaceSize()));
    }


    public UserInfoData(Activity activity, LoginAuthenticator loginAuthenticator) {
        super(activity,loginAuthenticator);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        UserInfoData other=(UserInfoData) o;
        // TextUtils.equals treats two nulls as equal, so unset names and account names match.
        if (!TextUtils.equals(userName, other.userName)) {
            return false;
        }
        if (!TextUtils.equals(userAccountName, other.userAccountName)) {
            return false;
        }
        if (userSpace==null) {
            if (other.userSpace!=null) {
                return false;
            }
        }else{
            if (!userSpace.equals(other.userSpace)) {
                return false;
            }
        }
        return true;
    }

    public boolean refreshData(){
        final boolean taskRunning= TaskHoldersManager.isTaskRunning(true);
        // Returns true only on a transition, so repeated calls while a task keeps running report
        // nothing new.
        if(hasTask!=taskRunning){
            hasTask=taskRunning;
            return true;
        }
        return false;
    }
    public boolean updateData(UserInfoData userInfo){
        if(userInfo==null){
            return false;
        }
        if(!this.equals(userInfo)){
            // An empty or null incoming name has its space replaced by a zero/zero UserSpace on
            // the argument object itself, before it is copied.
            if (TextUtils.isEmpty(userInfo.userName)) {
                //默认处理
                userInfo.userSpace=new UserSpace(0L,0L);
            }
            copyData(userInfo);
            return true;
        }else{
            return false;
        }
    }

    public boolean updateData(HashSet<Integer> actions,Map<String,String> spaceDatas){
        // Only action codes 1, 2 or 22 lead to the map being read; any other set returns false at
        // once.
        if(actions.contains(1) || actions.contains(2)|| actions.contains(22)){
            UserInfoData newData=new UserInfoData(activity, loginAuthenticator);
            // userAccountName stays null on this path, so any stored account name counts as a
            // change and is cleared by copyData.
            newData.userName= spaceDatas.get("USERNAME");
            if (!TextUtils.isEmpty(newData.userName)) {
                // The USER_SPACE string is parsed only when a name is present; otherwise space
                // falls back to zero/zero.
                newData.userSpace=new UserSpace(spaceDatas.get("USER_SPACE"));
            } else{
                //默认处理
                newData.userSpace=new UserSpace(0L,0L);
            }
            if(!this.equals(newData)){
                copyData(newData);
                return true;
            }else{
                return false;
            }
        }
        return false;
    }

    @Override
    public InterOptConfig.CardType itemType() {
        return InterOptConfig.CardType.userinfo;
    }
}
