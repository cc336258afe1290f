/*
 * Keeps one CombineView panel for each of fourteen contact field kinds, such as name, phone,
 * email, address, event and group. Each getXxxView creates its panel on the first call, titles it
 * from a string resource and caches it, so later calls return the same instance. setXxxView
 * replaces or nulls that cached panel. A separate flag per kind, set by callers, combines with
 * whether the panel exists and has no parent to tell callers whether it may be added to a layout.
 * clear() empties the contents of existing panels but keeps the panels and the flags.
 */
package com.lenovo.leos.cloud.sync.combine.model;

import android.content.Context;
import android.content.res.Resources;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.combine.view.CombineView;

/**
 * The view fields and the canAdd flags pair up by field kind. Each getter, setter and isCanAdd
 * method touches only its own pair, so one kind never affects another.
 */
public class CombineViewManager {
    /**
     * Kept so the getters can build CombineView instances lazily, long after construction;
     * resources is read from it once, in the constructor, for title lookups.
     */
    private Context context;
    private Resources resources;
    /**
     * Each panel field stays null until its getter creates it or its setter assigns it; clear()
     * skips null panels, and every isCanAdd check returns false for them.
     */
    private CombineView nameView = null;
    private CombineView phoneView = null;
    private CombineView emailView = null;
    private CombineView addressView = null;
    private CombineView sipAddressView = null;
    private CombineView eventView = null;
    private CombineView imView = null;
    private CombineView nickNameView = null;
    private CombineView notesView = null;
    private CombineView socialnetworkView = null;
    private CombineView relationView = null;
    private CombineView websiteView = null;
    private CombineView organizationView = null;
    private CombineView groupView = null;

    /**
     * All flags start false, so every isCanAdd method returns false until the matching setter
     * passes true, even if the panel already exists.
     */
    private boolean canAddPhoneView = false;
    private boolean canAddEmailView = false;
    private boolean canAddAddressView = false;
    private boolean canAddSipAddressView = false;
    private boolean canAddEventView = false;
    private boolean canAddImView = false;
    private boolean canAddNickNameView = false;
    private boolean canAddNotesView = false;
    private boolean canAddSocialnetworkView = false;
    private boolean canAddRelationView = false;
    private boolean canAddWebsiteView = false;
    private boolean canAddOrganizationView = false;
    private boolean canAddGroupView = false;
    private boolean canAddNameView = false;

    /**
     * c must be non-null, since getResources() is called on it at once; the Resources object is
     * cached for later title lookups.
     */
    public CombineViewManager(Context c) {
        context = c;
        resources = c.getResources();
    }

    /**
     * Calls clearView on each panel created so far and skips the rest. Panel references and canAdd
     * flags stay as they are, so a later getter returns the same, now cleared, instance rather
     * than a new one.
     */
    public void clear() {
        if (nameView != null) nameView.clearView();
        if (phoneView != null) phoneView.clearView();
        if (emailView != null) emailView.clearView();
        if (addressView != null) addressView.clearView();
        if (sipAddressView != null) sipAddressView.clearView();
        if (eventView != null) eventView.clearView();
        if (imView != null)imView.clearView();
        if (nickNameView != null) nickNameView.clearView();
        if (notesView != null) notesView.clearView();
        if (socialnetworkView != null) socialnetworkView.clearView();
        if (relationView != null)relationView.clearView();
        if (websiteView != null)websiteView.clearView();
        if (organizationView != null)organizationView.clearView();
        if (groupView != null)groupView.clearView();
    }

    /**
     * Unlike the other getters, the name panel's title does not come from a string resource;
     * otherwise it follows the same create-once-then-cache rule.
     */
    public CombineView getNameView(boolean addFrom51) {
        if (nameView == null) {
            nameView = new CombineView(context, null);
            String title = "";
            nameView.setTitle(title);
        }
        return nameView;
    }

    /**
     * On the first call this builds a CombineView with a null attribute set, titles it from
     * R.string.v52_combine_phone and stores it. Later calls skip the block and return that same
     * object, so two calls in a row yield one panel unless setPhoneView replaced it in between.
     */
    public CombineView getPhoneView(boolean addFrom51) {
        if (phoneView == null) {
            phoneView = new CombineView(context, null);
            String title = resources.getString(R.string.v52_combine_phone);
            phoneView.setTitle(title);
        }
        return phoneView;
    }

    public CombineView getEmailView(boolean addFrom51) {
        if (emailView == null) {
            emailView = new CombineView(context, null);
            String title = resources.getString(R.string.v52_combine_email);
            emailView.setTitle(title);
        }
        return emailView;
    }

    public CombineView getAddressView(boolean addFrom51) {
        if (addressView == null) {
            addressView = new CombineView(context, null);
            String title = resources.getString(R.string.v52_combine_address);
            addressView.setTitle(title);
        }
        return addressView;
    }

    public CombineView getSipAddressView(boolean addFrom51) {
        if (sipAddressView == null) {
            sipAddressView = new CombineView(context, null);
            String title = resources.getString(R.string.combine_sipaddress);
            sipAddressView.setTitle(title);
        }
        return sipAddressView;
    }

    /**
     * The title is resolved only when the panel is first created, so an existing panel keeps the
     * title it got then.
     */
    public CombineView getEventView(boolean addFrom51) {
        if (eventView == null) {
            eventView = new CombineView(context, null);
            String title = resources.getString(R.string.combine_event);
            eventView.setTitle(title);
        }
        return eventView;
    }

    public CombineView getImView(boolean addFrom51) {
        if (imView == null) {
            imView = new CombineView(context, null);
            String title = resources.getString(R.string.combine_im);
            imView.setTitle(title);
        }
        return imView;
    }

    public CombineView getNickNameView(boolean addFrom51) {
        if (nickNameView == null) {
            nickNameView = new CombineView(context, null);
            String title = resources.getString(R.string.combine_nicknamae);
            nickNameView.setTitle(title);
        }
        return nickNameView;
    }

    public CombineView getNotesView(boolean addFrom51) {
        if (notesView == null) {
            notesView = new CombineView(context, null);
            String title = resources.getString(R.string.combine_notes);
            notesView.setTitle(title);
        }
        return notesView;
    }

    public CombineView getSocialnetworkView(boolean addFrom51) {
        if (socialnetworkView == null) {
            socialnetworkView = new CombineView(context, null);
            String title = resources.getString(R.string.combine_socialnetwork);
            socialnetworkView.setTitle(title);
        }
        return socialnetworkView;
    }

    /**
     * Reads the title through context.getResources() instead of the cached field; both are
     * obtained from the same Context that was passed to the constructor.
     */
    public CombineView getRelationView(boolean addFrom51) {
        if (relationView == null) {
            relationView = new CombineView(context, null);
            String title = context.getResources().getString(R.string.combine_relation);
            relationView.setTitle(title);
        }
        return relationView;
    }

    public CombineView getWebsiteView(boolean addFrom51) {
        if (websiteView == null) {
            websiteView = new CombineView(context, null);
            String title = resources.getString(R.string.combine_website);
            websiteView.setTitle(title);
        }
        return websiteView;
    }

    public CombineView getOrganizationView(boolean addFrom51) {
        if (organizationView == null) {
            organizationView = new CombineView(context, null);
            String title = resources.getString(R.string.combine_organization);
            organizationView.setTitle(title);
        }
        return organizationView;
    }

    /**
     * The group panel is created and cached like the others; after clear() it is reused, not
     * rebuilt.
     */
    public CombineView getGroupView(boolean addFrom51) {
        if (groupView == null) {
            groupView = new CombineView(context, null);
            String title = resources.getString(R.string.v52_combine_group);
            groupView.setTitle(title);
        }
        return groupView;
    }

    /**
     * Returns true only when three things hold together: setCanAddNameView(true) was called, the
     * panel exists, and getParent() is null. For example, after setCanAddNameView(true) and
     * getNameView(...) the result is true. Once the panel is added to a ViewGroup, its parent is
     * set and the result turns false. This keeps callers from adding a child that already has a
     * parent, which Android rejects with IllegalStateException.
     */
    public boolean isCanAddNameView() {
        return (canAddNameView && nameView != null && nameView.getParent() == null);
    }

    /**
     * Only stores the flag; it neither creates nor attaches the panel, so the matching getter must
     * still run before isCanAddNameView can return true.
     */
    public void setCanAddNameView(boolean canAddNameView) {
        this.canAddNameView = canAddNameView;
    }

    public boolean isCanAddPhoneView() {
        return (canAddPhoneView && phoneView != null && phoneView.getParent() == null);
    }

    public void setCanAddPhoneView(boolean canAddPhoneView) {
        this.canAddPhoneView = canAddPhoneView;
    }

    /**
     * Uses the same three-part test as the name panel; a panel removed from its parent becomes
     * addable again while the flag stays true.
     */
    public boolean isCanAddEmailView() {
        return canAddEmailView && emailView != null&& emailView.getParent() == null;
    }

    public void setCanAddEmailView(boolean canAddEmailView) {
        this.canAddEmailView = canAddEmailView;
    }

    public boolean isCanAddAddressView() {
        return canAddAddressView && addressView != null && addressView.getParent() == null;
    }

    public void setCanAddAddressView(boolean canAddAddressView) {
        this.canAddAddressView = canAddAddressView;
    }

    public boolean isCanAddSipAddressView() {
        return canAddSipAddressView && sipAddressView != null && sipAddressView.getParent() == null;
    }

    public void setCanAddSipAddressView(boolean canAddSipAddressView) {
        this.canAddSipAddressView = canAddSipAddressView;
    }

    public boolean isCanAddEventView() {
        return canAddEventView && eventView != null && eventView.getParent() == null;
    }

    public void setCanAddEventView(boolean canAddEventView) {
        this.canAddEventView = canAddEventView;
    }

    public boolean isCanAddImView() {
        return canAddImView && imView != null && imView.getParent() == null;
    }

    public void setCanAddImView(boolean canAddImView) {
        this.canAddImView = canAddImView;
    }

    public boolean isCanAddNickNameView() {
        return canAddNickNameView && nickNameView != null && nickNameView.getParent() == null;
    }

    public void setCanAddNickNameView(boolean canAddNickNameView) {
        this.canAddNickNameView = canAddNickNameView;
    }

    public boolean isCanAddNotesView() {
        return canAddNotesView && notesView != null && notesView.getParent() == null;
    }

    public void setCanAddNotesView(boolean canAddNotesView) {
        this.canAddNotesView = canAddNotesView;
    }

    public boolean isCanAddSocialnetworkView() {
        return canAddSocialnetworkView && socialnetworkView != null && socialnetworkView.getParent() == null;
    }

    public void setCanAddSocialnetworkView(boolean canAddSocialnetworkView) {
        this.canAddSocialnetworkView = canAddSocialnetworkView;
    }

    public boolean isCanAddRelationView() {
        return canAddRelationView && relationView != null && relationView.getParent() == null;
    }

    public void setCanAddRelationView(boolean canAddRelationView) {
        this.canAddRelationView = canAddRelationView;
    }

    public boolean isCanAddWebsiteView() {
        return canAddWebsiteView && websiteView != null && websiteView.getParent() == null;
    }

    public void setCanAddWebsiteView(boolean canAddWebsiteView) {
        this.canAddWebsiteView = canAddWebsiteView;
    }

    public boolean isCanAddOrganizationView() {
        return canAddOrganizationView && organizationView != null&& organizationView.getParent() == null;
    }

    public void setCanAddOrganizationView(boolean canAddOrganizationView) {
        this.canAddOrganizationView = canAddOrganizationView;
    }

    /**
     * This is the last of the per-kind checks and uses the same rule as the others: flag set,
     * panel created, and panel not yet in a parent.
     */
    public boolean isCanAddGroupView() {
        return canAddGroupView && groupView != null && groupView.getParent() == null;
    }

    public void setCanAddGroupView(boolean canAddGroupView) {
        this.canAddGroupView = canAddGroupView;
    }

    /**
     * Replaces the cached panel without setting a title. Passing null makes isCanAddNameView
     * return false and lets the next getNameView build and title a fresh panel.
     */
    public void setNameView(CombineView nameView) {
        this.nameView = nameView;
    }

    public void setPhoneView(CombineView phoneView) {
        this.phoneView = phoneView;
    }

    public void setEmailView(CombineView emailView) {
        this.emailView = emailView;
    }

    public void setAddressView(CombineView addressView) {
        this.addressView = addressView;
    }

    public void setSipAddressView(CombineView sipAddressView) {
        this.sipAddressView = sipAddressView;
    }

    public void setEventView(CombineView eventView) {
        this.eventView = eventView;
    }

    public void setImView(CombineView imView) {
        this.imView = imView;
    }

    public void setNickNameView(CombineView nickNameView) {
        this.nickNameView = nickNameView;
    }

    public void setNotesView(CombineView notesView) {
        this.notesView = notesView;
    }

    public void setSocialnetworkView(CombineView socialnetworkView) {
        this.socialnetworkView = socialnetworkView;
    }

    public void setRelationView(CombineView relationView) {
        this.relationView = relationView;
    }

    public void setWebsiteView(CombineView websiteView) {
        this.websiteView = websiteView;
    }

    public void setOrganizationView(CombineView organizationView) {
        this.organizationView = organizationView;
    }

    /**
     * Works like the other setters: the given panel is used as it is, so its title is whatever the
     * caller gave it, and a non-null value stops getGroupView from creating one.
     */
    public void setGroupView(CombineView groupView) {
        this.groupView = groupView;
    }
}
