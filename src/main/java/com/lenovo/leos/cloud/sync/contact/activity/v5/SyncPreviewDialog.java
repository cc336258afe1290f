/*
 * Shows a dialog that previews what a contact sync would change: local and cloud contact counts,
 * plus a grouped list of contacts to be added, deleted or changed on each side. When the dialog is
 * shown, and loading is not deferred, InnerAsyncTask counts local and cloud contacts and fetches a
 * sync checksum response. The task then reads the affected contacts from the device and from the
 * server over HTTP, and passes them to InnerAdapter through progress updates and its final result.
 * A caller that defers loading fills the same views through updateData instead. The sync button
 * reports a start to the OnSyncStartClickListener and closes the dialog, and stopping the dialog
 * cancels a running task.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v5;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.restore.ContactRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.BizHttpUtil;
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil;
import com.lenovo.leos.cloud.sync.contact.model.ContactRepository;
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel;
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService;
import com.lenovo.leos.cloud.sync.contact.task.vo.RecyclableContact;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dialog owns the two count views, the list adapter and the loading task. The task is a
 * non-static inner class, so its main-thread callbacks write straight into localNum, cloudNum and
 * mAdapter.
 */
public class SyncPreviewDialog extends Dialog implements View.OnClickListener{

    private static final String TAG = "SyncPreviewDialog";
    private static final boolean DEBUG = false;

    /**
     * These are assigned in onCreate. updateData uses them without a null check, so it needs the
     * dialog to have been created first.
     */
    private TextView localNum, cloudNum;
    /**
     * Upper bound on the window height in pixels. It is computed in onCreate and applied on the
     * first layout pass.
     */
    private int maxHeight;
    private InnerAdapter mAdapter;
    private OnSyncStartClickListener listener; //Obtain the listener object from outside
    /**
     * Passed as the task's only parameter and forwarded to ContactPrepareService.getInterfaces. It
     * defaults to true.
     */
    private boolean reLoadChecksum = true;
    /**
     * When true, show() starts no task, and counts and rows must come from updateData.
     */
    private boolean deferLoad = false;
    /**
     * Kept so onStop can cancel the running load. It stays null while loading is deferred or
     * before the first show.
     */
    private AsyncTask asyncTask;
    /**
     * Read by show() when it launches the task, so a change only affects tasks started afterwards.
     */
    public void setReLoadChecksum(boolean reLoadChecksum){
        this.reLoadChecksum = reLoadChecksum;
    }

    private SyncPreviewDialog(Context context) {
        super(context);
    }

    private SyncPreviewDialog(Context context, int theme) {
        super(context, theme);
    }

    private SyncPreviewDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private SyncPreviewDialog(Context context, OnSyncStartClickListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * The return type is plain Dialog, so callers need a cast to reach setDeferLoad,
     * setReLoadChecksum or updateData. The listener may be null, because onClick checks it.
     */
    public static Dialog getInstance(Context context, OnSyncStartClickListener listener){
        return new SyncPreviewDialog(context, listener);
    }

    /**
     * Must be set before show(), which is where the task is started or skipped.
     */
    public void setDeferLoad(boolean deferLoad){
        this.deferLoad = deferLoad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_sync_preview_dialog);

        localNum = (TextView) findViewById(R.id.sync_preview_local_number);
        cloudNum = (TextView) findViewById(R.id.sync_preview_cloud_number);
        ListView listView = (ListView) findViewById(R.id.sync_preview_contacts_details);

        // Counts read zero until the task or updateData supplies real values.
        localNum.setText(String.valueOf(0));
        cloudNum.setText(String.valueOf(0));

        // mAdapter is null until this line runs, which is why updateData and onPostExecute check
        // it.
        listView.setAdapter(mAdapter = new InnerAdapter(getContext()));
        findViewById(R.id.contact_sync_btn).setOnClickListener(this);
        setCancelable(true);
        // The back key dismisses the dialog, but a touch outside the window does not.
        setCanceledOnTouchOutside(false);

        final boolean isPad = getContext().getResources().getBoolean(R.bool.is_pad);

        // Phones cap the window at 70% of the screen height; for example, a 2000 px tall screen
        // gives 1400 px. Pads use a fixed dimension instead and also get a fixed width below.
        maxHeight = (int)(DeviceUtil.getScreenSize(getContext())[1] * 0.7f);
        if(isPad) maxHeight = getContext().getResources().getDimensionPixelOffset(R.dimen.contact_pre_view_height);
        Window window = getWindow();
        final View decorView = window.getDecorView();
        decorView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int
                    oldLeft, int oldTop, int oldRight, int oldBottom) {
                int height = v.getHeight();
                // The window is resized only when the content would be taller than the cap.
                // Shorter content keeps its wrapped height.
                if (height > maxHeight) {
                    Window window = getWindow();
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    if (layoutParams != null) {
                        if(isPad) layoutParams.width = getContext().getResources().getDimensionPixelOffset(R.dimen.contact_pre_view_width);
                        layoutParams.height = maxHeight;
                        window.setAttributes(layoutParams);

                    }
                }
                // Only the first layout pass is checked
                getWindow().getDecorView().removeOnLayoutChangeListener(this);

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Only the sync button is wired to this handler, so any click here means start.
        if (listener != null){
            listener.onSyncStartClick(true);
        }
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__","Addressbook",
                "Cg_Contact",
                null,null);
        // Each show starts a fresh task with the current reLoadChecksum value. Groups that come
        // back empty keep the rows an earlier run left in the adapter.
        if(!deferLoad){
            asyncTask = new InnerAsyncTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reLoadChecksum);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) also interrupts the worker thread. doInBackground checks isCancelled and
        // Thread.interrupted between steps and inside the contact visitor.
        if(asyncTask != null) asyncTask.cancel(true);
    }

    /**
     * Used when loading is deferred: the counts and groups arrive precomputed in a
     * ContactDiffInfo, and a null info is ignored. Rows go through addData with the same group
     * keys the task uses.
     */
    public void updateData(ContactViewModel.ContactDiffInfo info) {
        if(info == null) return;
        localNum.setText(String.valueOf(info.getLocalCount()));
        cloudNum.setText(String.valueOf(info.getCloudCount()));
        if(mAdapter != null) mAdapter.addData(info.getData());
    }

    /**
     * One item layout serves both row kinds. The holder keeps the contact half and the title view,
     * and getView shows one and hides the other.
     */
    private static class ViewHolder {
        View contact;
        TextView displayName, phoneNum, groupTitle;
    }


    /**
     * Flattens six groups into one list in a fixed order: cDelete, cAdd, cDiff, sDelete, sAdd,
     * sDiff. Each non-empty group starts with a title row followed by its contacts. For example,
     * with 2 cDelete and 3 sAdd contacts, row 0 is the cDelete title, rows 1–2 are its contacts,
     * row 3 is the sAdd title and rows 4–6 are its contacts, so getCount is 7.
     */
    private static class InnerAdapter extends BaseAdapter {

        /**
         * Each list is null until the first non-empty list for its key arrives.
         */
        private ArrayList<RawContact> cDelete, cAdd, sDelete, sAdd, cDiff, sDiff;

        /**
         * Count of named contacts per group, shown in the group titles. Rows with an empty
         * displayName are listed but not counted, so a title can show fewer than its rows.
         */
        private int cDelNum = 0;
        private int cAddNum = 0;
        private int cDiffNum = 0;
        private int sDelNum = 0;
        private int sAddNum = 0;
        private int sDiffNum = 0;

        private Context mContext;
        InnerAdapter(Context context) {
            mContext = context;

        }
        /**
         * Keys other than the six group names are skipped. One notifyDataSetChanged covers every
         * group updated in the call, and a null map changes nothing and triggers no refresh.
         */
        void addData(Map<String, ArrayList<RawContact>>  changeList){
            if(changeList != null){
                for (String key :changeList.keySet()){
                    if ("cAdd".equals(key)){
                        addCAdd(changeList.get(key));
                    } else if ("cDelete".equals(key)){
                        addCDelete(changeList.get(key));
                    } else if ("cDiff".equals(key)){
                        addCDiff(changeList.get(key));
                    } else if ("sAdd".equals(key)){
                        addSAdd(changeList.get(key));
                    } else if ("sDelete".equals(key)){
                        addSDelete(changeList.get(key));
                    } else if ("sDiff".equals(key)){
                        addSDiff(changeList.get(key));
                    }

                }
                notifyDataSetChanged();
            }
        }
        /**
         * Replaces the group's contents rather than appending to them. Null or empty input returns
         * early and leaves whatever the group already held; the other five add methods follow the
         * same pattern.
         */
        private void addCDelete(ArrayList<RawContact> deletedContacts) {
            if(deletedContacts == null || deletedContacts.size() == 0)
                return;
            if(cDelete == null)
                cDelete = new ArrayList<>();
            else
                cDelete.clear();
            cDelNum = 0;
            int size= deletedContacts.size();
            for(int i = 0; i<size;i++ )
                if(!TextUtils.isEmpty(deletedContacts.get(i).displayName))cDelNum++;
            cDelete.addAll(deletedContacts);
        }

        private void addCAdd(ArrayList<RawContact> addedContacts) {
            if(addedContacts == null || addedContacts.size() == 0)
                return;
            if(cAdd == null)
                cAdd = new ArrayList<>();
            else
                cAdd.clear();
            cAddNum = 0;
            for(RawContact contact : addedContacts)
                if(!TextUtils.isEmpty(contact.displayName))cAddNum++;
            cAdd.addAll(addedContacts);
        }

        private void addCDiff(ArrayList<RawContact> diffContacts) {
            if(diffContacts == null || diffContacts.size() == 0)
                return;
            if(cDiff == null)
                cDiff = new ArrayList<>();
            else
                cDiff.clear();
            cDiffNum = 0;
            for(RawContact contact : diffContacts)
                if(!TextUtils.isEmpty(contact.displayName))cDiffNum++;
            cDiff.addAll(diffContacts);
        }

        private void addSDelete(ArrayList<RawContact> deletedContacts) {
            if(deletedContacts == null || deletedContacts.size() == 0)
                return;
            if(sDelete == null)
                sDelete = new ArrayList<>();
            else
                sDelete.clear();
            sDelNum = 0;
            for(RawContact contact : deletedContacts)
                if(!TextUtils.isEmpty(contact.displayName))sDelNum++;
            sDelete.addAll(deletedContacts);
        }

        private void addSAdd(ArrayList<RawContact> addedContacts) {
            if(addedContacts == null || addedContacts.size() == 0)
                return;
            if(sAdd == null)
                sAdd = new ArrayList<>();
            else
                sAdd.clear();
            sAddNum = 0;
            for(RawContact contact : addedContacts)
                if(!TextUtils.isEmpty(contact.displayName))sAddNum++;
            sAdd.addAll(addedContacts);
        }

        private void addSDiff(ArrayList<RawContact> diffContacts) {
            if(diffContacts == null || diffContacts.size() == 0)
                return;
            if(sDiff == null)
                sDiff = new ArrayList<>();
            else
                sDiff.clear();
            sDiffNum = 0;
            for(RawContact contact : diffContacts)
                if(!TextUtils.isEmpty(contact.displayName))sDiffNum++;
            sDiff.addAll(diffContacts);
        }

        /**
         * Title rows and out-of-range positions give an empty string.
         */
        private String getContactDisplayName(int position) {
            final RawContact contact = getContactByPosition(position);
            if(contact != null) return contact.displayName;
            return "";
        }

        /**
         * Walks the groups in order using the header-inclusive counts. A group starting at offset
         * start has its title at start and its contacts from start+1, so the index is
         * position-1-start. Example: with 2 cDelete contacts (count 3) and 1 cAdd contact (count
         * 2), position 4 passes 4>3 and 4<5 and returns cAdd.get(0). Position 3 is the cAdd title
         * and matches no branch, so it returns null.
         */
        private RawContact getContactByPosition(int position){
            if (position > 0 && position < countCDelete())
                return cDelete.get(position - 1);
            else if (position > countCDelete() && position < countCAdd() + countCDelete())
                return cAdd.get(position - 1 - countCDelete());
            else if (position > countCAdd() + countCDelete() && position < countCAdd()+ countCDelete() + countCDiff())
                return cDiff.get(position - 1 - countCDelete() - countCAdd());
            else if (position > countCAdd()+ countCDelete()+ countCDiff() && position < countCAdd() + countCDelete() + countCDiff() + countSDelete())
                return sDelete.get(position - 1 - countCAdd() - countCDelete()-countCDiff());
            else if(position > countCAdd() + countCDelete()+ countCDiff() + countSDelete() && position < countCAdd()+ countCDelete() + countCDiff() + countSDelete() + countSAdd())
                return sAdd.get(position - 1 - countCAdd() - countCDelete()-countCDiff()-countSDelete());
            else if(position > countCAdd() + countCDelete()+ countCDiff() + countSDelete() + countSAdd() && position < countCAdd() + countCDelete() + countCDiff() + countSDelete() + countSAdd()+ countSDiff())
                return sDiff.get(position - 1 - countCAdd() - countCDelete() - countCDiff()-countSDelete() - countSAdd());
            else return null;
        }

        /**
         * Like the name lookup, a title row yields an empty string. Contact rows show the single
         * phone number stored on that row.
         */
        private String getContactPhoneNum(int position) {
            final RawContact contact = getContactByPosition(position);
            if(contact != null) return contact.phoneNo;
            return "";
        }

        /**
         * Tests the same start offsets as getItemViewType. The greater-than-zero check stops an
         * empty group from claiming the start row of the following group, since both have the same
         * offset. The resource string is formatted with the named-contact count and parsed as
         * HTML.
         */
        private Spanned getGroupTitle(int position){
            if(position == 0 && countCDelete()>0)
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_local_delete_group,cDelNum));
            if(position == countCDelete() && countCAdd()>0)
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_local_add_group,cAddNum));
            if(position == countCDelete()+countCAdd() && countCDiff()>0)
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_local_diff_group,cDiffNum));
            if(position == countCDelete()+countCAdd()+countCDiff() && countSDelete() >0)
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_cloud_delete_group,sDelNum));
            if(position == countCDelete()+countCAdd()+countCDiff()+countSDelete() && countSAdd()>0)
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_cloud_add_group,sAddNum));
            if(position == countCDelete()+countCAdd()+countCDiff()+countSDelete()+countSAdd() && countSDiff()>0)
                return Html.fromHtml(mContext.getResources().getString(R.string.sync_preview_dialog_cloud_diff_group,sDiffNum));
            return null;
        }

        // Each non-empty group takes one extra row for its title
        private int countCDelete(){
            return (cDelete!=null && cDelete.size()>0)?cDelete.size()+1:0;
        }

        private int countCAdd(){
            return (cAdd!=null && cAdd.size()>0)?cAdd.size()+1:0;
        }

        private int countCDiff(){
            return (cDiff!=null && cDiff.size()>0)?cDiff.size()+1:0;
        }

        private int countSDelete(){
            return (sDelete!= null && sDelete.size()>0)?sDelete.size()+1:0;
        }

        private int countSAdd(){
            return (sAdd!=null && sAdd.size()>0)?sAdd.size()+1:0;
        }

        private int countSDiff(){
            return (sDiff!=null && sDiff.size()>0)?sDiff.size()+1:0;
        }

        @Override
        public int getCount() {
            // The total includes one title row per non-empty group.
            return  countCAdd()+countCDelete()+countCDiff()+countSAdd()+countSDiff()+countSDelete();
        }

        @Override
        public Object getItem(int position) {
            // Rows are resolved by position through getContactByPosition and getGroupTitle, not
            // through getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The view type only decides which half of the shared layout is visible; both types
            // inflate the same layout.
            final int type = getItemViewType(position);
            if(convertView == null)
                convertView = LayoutInflater.from(mContext).inflate(R.layout.contact_sync_preview_item, parent,false);
            ViewHolder h = createHolder(convertView);
            if (type == 0) {
                h.groupTitle.setVisibility(View.GONE);
                h.contact.setVisibility(View.VISIBLE);
                h.displayName.setText(getContactDisplayName(position));
                h.phoneNum.setText(getContactPhoneNum(position));
            } else {
                h.contact.setVisibility(View.GONE);
                h.groupTitle.setVisibility(View.VISIBLE);
                h.groupTitle.setText(getGroupTitle(position));
            }
            return convertView;
        }

        /**
         * Returns the holder stored as the view's tag if there is one; otherwise it looks up the
         * four child views.
         */
        private ViewHolder createHolder(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if(holder != null) return holder;
            holder = new ViewHolder();
            holder.contact = view.findViewById(R.id.contact);
            holder.displayName = (TextView) view.findViewById(R.id.contact_name);
            holder.phoneNum = (TextView) view.findViewById(R.id.contact_phone_number);
            holder.groupTitle = (TextView) view.findViewById(R.id.group_title);
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns 1 for a title row and 0 for a contact row. A row is a title exactly when it
            // sits at the start offset of a non-empty group.
            if ((position == 0 && countCDelete()>0) ||
                    (position == countCDelete() && countCAdd()>0)||
                    (position == countCDelete()+countCAdd() && countCDiff()>0)||
                    (position == countCDelete()+countCAdd()+countCDiff() && countSDelete() >0)||
                    (position == countCDelete()+countCAdd()+countCDiff()+countSDelete() && countSAdd()>0)||
                    (position == countCDelete()+countCAdd()+countCDiff()+countSDelete()+countSAdd() && countSDiff()>0) ) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // No row reacts to taps; the list is display-only.
            return false;
        }

    }

    /**
     * onClick always passes true.
     */
    public interface OnSyncStartClickListener {
        void onSyncStartClick(boolean isStart);
    }

    /**
     * The parameter is the reload flag. Progress values are either (local, cloud) or (local,
     * cloud, group map). The result is the full group map, or null when the task is cancelled or
     * no checksum response is available.
     */
    private class InnerAsyncTask extends AsyncTask<Boolean, Object, Map<String, ArrayList<RawContact>>>{
        private Context mContext;
        private RawContactDao contactDao;
        private String currentUser;
        int allLocalContactHaveFind = 0, allCloudContactHaveFind = 0;

        InnerAsyncTask(Context context) {
            // Background queries use the application context. The user name is read once here, on
            // the calling thread, and reused for every server-to-local id lookup.
            mContext = context.getApplicationContext();
            currentUser = LsfWrapper.getUserName(context);
            contactDao = BizFactory.newRawContactDao();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work, clearing counts left from an
            // earlier run.
            localNum.setText(String.valueOf(0));
            cloudNum.setText(String.valueOf(0));
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Two values update only the counts; a Map in a third value also updates the list.
            if (values==null || values.length < 2) return;
            localNum.setText(String.valueOf(values[0]));
            cloudNum.setText(String.valueOf(values[1]));
            if (values.length>2 && values[2] instanceof Map) {
                mAdapter.addData((Map<String, ArrayList<RawContact>>) values[2]);
            }
        }

        @Override
        protected Map<String, ArrayList<RawContact>> doInBackground(Boolean... params) {
            // Reloading is the default when no parameter is passed.
            boolean reLoadChecksum = true;
            if(params != null && params.length > 0)
                reLoadChecksum = params[0];
            if (isCancelled() || Thread.interrupted()) return null;
            System.nanoTime();
            // The local count is published first with cloud set to 0, so it appears before any
            // network call finishes.
            int local = JavaTypeUtils.convertInteger(ContactUtil.doQueryLocalContactNumber(mContext));
            publishProgress(local, 0);
            int cloud = 0;
            // The cloud count is queried only for a logged-in user; otherwise it stays 0.
            if (LsfWrapper.isUserLogin()) {
                cloud = com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil.doQueryCloudContactNumber();
            }
            if (isCancelled() || Thread.interrupted()) return null;
            publishProgress(local, cloud);
            // A null response ends the task with a null result. At that point only the two counts
            // have been updated.
            final SyncChecksumResponse syncChecksumResponse = ContactPrepareService
                    .getInterfaces(reLoadChecksum).getSyncChecksumResponse(mContext);
            if (syncChecksumResponse == null) return null;
            if (isCancelled() || Thread.interrupted()) return null;

            // Ids for the cAdd, cDiff and sDelete groups are resolved to local cids and read from
            // the device. Ids for cDelete, sAdd and sDiff are sent to the server further below.
            // cids collects the local ids as a comma-separated filter.
            final StringBuilder cids = new StringBuilder();
            final List<Long> cCAdd = new ArrayList<Long>();
            final List<Long> cCDel = syncChecksumResponse.getContactCDel();
            final List<Long> cCDiff = new ArrayList<Long>();
            final List<Long> cSAdd = syncChecksumResponse.getContactSAdd();
            final List<Long> cSDel = new ArrayList<Long>();

            final List<Long> cSDiff = syncChecksumResponse.getContactSDiff();

            List<Integer> contactCAdd = syncChecksumResponse.getContactCAdd();
            List<Long> contactCDiff = syncChecksumResponse.getContactCDiff();
            List<Long> contactSDel = syncChecksumResponse.getContactSDel();

            // Integer ids are widened to Long because mapCidToKey calls contains with a boxed
            // long, and an Integer never equals a Long.
            for (Integer id : contactCAdd)
                if (id!=null) {
                    cids.append(",").append(id.intValue());
                    cCAdd.add(id.longValue());
                }
            // These lists hold server ids. Each is turned into a local cid for the current user
            // before it is added to the filter.
            for (Long sid : contactCDiff) {
                long id = PrivateContactData.getContactCid(sid.toString(), currentUser);
                cids.append(",").append(id);
                cCDiff.add(id);
            }
            for (Long sid : contactSDel) {
                long id = PrivateContactData.getContactCid(sid.toString(), currentUser);
                cids.append(",").append(id);
                cSDel.add(id);
            }
            final Map<String, ArrayList<RawContact>> data = new HashMap<String, ArrayList<RawContact>>();
            // With no local ids, the device traversal is skipped and the local groups stay empty.
            if (cids.length() > 0) {
                // Drops the leading comma; for example, ",5,9" becomes "5,9", the filter passed to
                // the traversal.
                cids.deleteCharAt(0);
                contactDao.fastTraverseVisibleContact(new RawContactDao.ContactVisitor() {
                    @Override
                    public boolean onVisit(RawContact raw, List<Data> fields, int idx, int total) {
                        allLocalContactHaveFind++;

                        // Visited contacts that match none of the three local lists get a null key
                        // and add no row.
                        String key = mapCidToKey(raw.cid, cCAdd, cCDiff, cSDel);
                        if (null != key) {
                            ArrayList<RawContact> list = data.get(key);
                            if (list == null) {
                                list = new ArrayList<RawContact>();
                                data.put(key, list);
                            }
                            raw.displayName = buildContactName(fields);
                            if(fields!= null){
                                // One entry per phone number
                                for(Data field : fields){
                                    // The visited raw holds the first phone number. It is then set
                                    // to null, so each later number gets a fresh RawContact built
                                    // from the same fields.
                                    Field phoneField = Field.newInstance(field);
                                    if(phoneField != null && "PHONE".equals(phoneField.mimetype)){
                                        if(raw == null)
                                            raw = buildRawContactFromFields(fields);
                                        raw.phoneNo = phoneField.toString();
                                        list.add(raw);
                                        raw = null;
                                    }
                                }
                            }
                            // Non-null here only when no phone field was found, so such a contact
                            // still gets one row without a number.
                            if(raw != null)
                                list.add(raw);
                        }

                        // Returning false stops the traversal as soon as the task is cancelled or
                        // interrupted.
                        return !(isCancelled() || Thread.interrupted());
                    }
                }, cids.toString());
            }

            // Hands the local rows to the adapter before the cloud request, which can take a
            // while. A copy of the map is published; the map itself is filled further below and
            // passed to onPostExecute. The adapter clears each group before refilling it, so rows
            // are not doubled.
            publishProgress(local, cloud, new HashMap<String, ArrayList<RawContact>>(data));
            if (isCancelled() || Thread.interrupted())
                return null;
            try {
                // The server ids of the three cloud-side groups go out together in one restore
                // request.
                JSONArray cids1 = new JSONArray();
                for (Long id : cCDel)
                    cids1.put(id);
                for (Long cid : cSAdd)
                    cids1.put(cid);
                for (Long cid : cSDiff)
                    cids1.put(cid);
                // With no cloud-side ids, no request is made and only the local groups are
                // returned.
                if (cids1.length() > 0) {
                    String deviceId = LSFUtil.getDeviceId();
                    ContactRestoreRequest request = new ContactRestoreRequest(deviceId);
                    request.addContactArray(cids1);
                    com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller url = com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil
                            .getURIRoller("v5/contactrevert.action");

                    // Network or JSON failures here jump to the catch block, and the map is
                    // returned holding only the local groups.
                    String text = BizHttpUtil.postForText(true, url, request.toString());
                    JSONObject r = new JSONObject(text);
                    if (isCancelled() || Thread.interrupted()) return null;
                    // A result of 0 means success; any other result logs the raw response and adds
                    // no cloud rows.
                    if (r.optInt("result") == 0) {
                        JSONArray array = r.optJSONArray("ct");
                        if(array != null && array.length() > 0){
                            allCloudContactHaveFind = array.length();
                            for (int j = 0; j < array.length(); j++) {
                                if (isCancelled() || Thread.interrupted()) return null;
                                JSONObject ct = array.optJSONObject(j);
                                final RecyclableContact contact = new RecyclableContact(ct);

                                // Checks sAdd first, then sDiff, then cDelete. Entries matching
                                // none of them are skipped.
                                String key = mapSidToKey(contact.sid, cSAdd,
                                        cSDiff, cCDel);
                                if (!TextUtils.isEmpty(key)) {
                                    ArrayList<RawContact> list = data.get(key);
                                    if (list == null) {
                                        list = new ArrayList<RawContact>();
                                        data.put(key, list);
                                    }
                                    // Cloud rows follow the same one-row-per-phone rule as the
                                    // local pass. Each later number gets a new RawContact that
                                    // carries no name, so it is not counted in the group title.
                                    RawContact raw = new RawContact();
                                    raw.displayName = buildContactName(contact);
                                    if(contact.fields != null && contact.fields.length() > 0){
                                        for(int k =0; k < contact.fields.length() ;k++) {
                                            Field phoneField = Field.newInstance(contact.fields.optJSONObject(k));
                                            if(phoneField != null && "PHONE".equals(phoneField.mimetype)){
                                                if(raw == null)
                                                    raw = new RawContact();
                                                raw.phoneNo = phoneField.toString();
                                                list.add(raw);
                                                raw = null;
                                            }
                                        }
                                    }
                                    if(raw !=null)
                                        list.add(raw);
                                }
                            }
                        }
                    } else {
                        LogUtil.i(text);
                    }
                }
            } catch (Exception e) {
                // Errors are only printed; the partly filled map is still returned.
                e.printStackTrace();
            }

            // The returned map also holds the local groups already published. addData replaces
            // those groups instead of adding them twice.
            return data;
        }

        /**
         * These helpers delegate to ContactRepository's companion. currentUser is passed along
         * only when building a contact from local fields.
         */
        private RawContact buildRawContactFromFields(List<Data> fields) {
            return ContactRepository.Companion.buildRawContactFromFields(fields, currentUser);
        }

        private String getStringByMimeType(List<Data> fields, String mimeType) {
            return ContactRepository.Companion.getStringByMimeType(fields, mimeType);
        }

        private String buildContactName(RecyclableContact contact) {
            return ContactRepository.Companion.buildContactName(contact);
        }

        private String buildContactName(List<Data> fields) {
            return ContactRepository.Companion.buildContactName(fields);
        }

        /**
         * Checks cAdd first, then cDiff, then sDelete, so an id present in more than one list
         * lands in the first group that holds it.
         */
        private String mapCidToKey(long cid, List<Long> cCAdd, List<Long> cCDiff,
                                   List<Long> cSDel) {
            if (cCAdd.contains(cid)) {
                return "cAdd";
            } else if (cCDiff.contains(cid)) {
                return "cDiff";
            } else if (cSDel.contains(cid)) {
                return "sDelete";
            }
            return null;
        }

        /**
         * Same priority scheme for server ids: sAdd, then sDiff, then cDelete, or null when none
         * match.
         */
        private String mapSidToKey(long sid, List<Long> cSAdd, List<Long> cSDiff,
                                   List<Long> cCDel) {
            if (cSAdd.contains(sid)) {
                return "sAdd";
            } else if (cSDiff.contains(sid)) {
                return "sDiff";
            } else if (cCDel.contains(sid)) {
                return "cDelete";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Map<String, ArrayList<RawContact>> result) {
            // Not called for a cancelled task. A null result from a missing checksum response is
            // ignored by addData.
            if(mAdapter != null) mAdapter.addData(result);
        }
    }
}
