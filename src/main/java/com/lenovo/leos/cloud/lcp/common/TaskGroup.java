/*
 * Keeps per-module counters of total, successful and failed tasks, keyed by module name, and
 * carries them across processes as a Parcelable or through a JSON string. The map is guarded by
 * this object's lock only while looking up, inserting or copying entries; the numbers inside each
 * Count are AtomicIntegers updated outside the lock. Increment and decrement calls create a
 * module's Count on first use. toJson and createFromJson read each other's output, as do
 * writeToParcel and the parcel constructor.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskGroup implements Parcelable {

    private static final String TAG = "TaskGroup";

    public static final Parcelable.Creator<TaskGroup> CREATOR = new Creator<TaskGroup>() {
        @Override
        public TaskGroup createFromParcel(Parcel source) {
            return new TaskGroup(source);
        }

        @Override
        public TaskGroup[] newArray(int size) {
            return new TaskGroup[size];
        }
    };

    /**
     * Maps module name to its counters; replaced as a whole when read from a parcel.
     */
    private HashMap<String, Count> count = new HashMap<String, Count>();

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        HashMap<String, Count> counts =null;
        // The map is copied under the lock and iterated outside it, so concurrent inserts cannot
        // disturb the loop; counter values may still change while they are printed.
        synchronized (this) {
            if(count!=null){
                counts = new HashMap<String, Count>(count);
            }
        }
        if (counts != null) {
            for (String key : counts.keySet()) {
                builder.append(key);
                builder.append(":");
                builder.append(counts.get(key));
                builder.append(";");
            }
        }
        // With an empty map the last character is the opening bracket, so nothing is removed and
        // the result is []; with entries such as a:[total:2 success:1 fail:0]; the final semicolon
        // is dropped.
        int deleteIndex = builder.length() - 1;
        // drop the trailing separator only
        if (builder.charAt(deleteIndex) == ';') {
            builder.deleteCharAt(deleteIndex);
        }
        builder.append("]");
        return builder.toString();
    }

    public String toJson(){
        // An empty group yields an empty string, while a JSON error further down yields null.
        if(count ==null || count.size() ==0){
            return "";
        }
        HashMap<String, Count> counts;
        synchronized (this) {
            counts = new HashMap<String, Count>(count);
        }
        try {
            JSONArray array = new JSONArray();
            for (String key : counts.keySet()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("key",key);
                // The value is the Count's JSON array text stored as a string, so a reader must
                // parse it a second time, as createFromJson does.
                jsonObject.put("value",counts.get(key).toJson());
                array.put(jsonObject);
            }
            return array.toString();
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static TaskGroup createFromJson(String json){
        TaskGroup group = new TaskGroup();
        // Null or empty input gives an empty group; a parse error stops reading and keeps the
        // entries already added.
        if(!TextUtils.isEmpty(json)){
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object !=null) {
                        Count count = Count.createFromJson(object.optString("value"));
                        String key = object.optString("key");
                        // Entries with a missing or empty key are dropped; a repeated key keeps
                        // the last value.
                        if(!TextUtils.isEmpty(key)){
                            group.count.put(key,count);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return group;
    }

    public TaskGroup() {
    }

    /**
     * Returns the live map, not a copy, so changes through it bypass the lock used by the other
     * methods.
     */
    public HashMap<String, Count> getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private TaskGroup(Parcel source) {
        // Reads the map written by writeMap, using Count's class loader so its entries can be
        // rebuilt.
        count = source.readHashMap(Count.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeMap(count);
    }

    /**
     * Type code 1 is total, 2 success and 3 failed; incrementTotal adds the given delta, while
     * success and fail always add 1.
     */
    public void incrementTotal(String module, int delta) {
        incrementDelta(module, delta, 1);
    }

    public void incrementSuccess(String module) {
        incrementDelta(module, 1, 2);
    }

    public void incrementFail(String module) {
        incrementDelta(module, 1, 3);
    }

    private void incrementDelta(String module, int delta, int type) {
        // Null or empty module names are ignored.
        if (TextUtils.isEmpty(module)) {
            return;
        }
        Count counters;
        // Lookup and insert happen together under the lock so two threads cannot each create a
        // Count for one module; the addition below is atomic on its own.
        synchronized (this) {
            counters = count.get(module);
            if (counters == null) {
                counters = new Count();
                count.put(module, counters);
            }
        }
        // Any other type code changes nothing.
        switch (type) {
            case 1:
                counters.total.addAndGet(delta);
                LogUtil.d(TAG, "incrementDelta total " + counters.getTotal() + " delta " + delta);
                break;
            case 2:
                counters.success.addAndGet(delta);
                LogUtil.d(TAG, "incrementDelta success " + counters.getSuccess() + " delta " + delta);
                break;
            case 3:
                counters.failed.addAndGet(delta);
                LogUtil.d(TAG, "incrementDelta failed " + counters.getFailed() + " delta " + delta);
                break;
        }
    }

    public void decrementTotal(String module) {
        decrementDelta(module, 1, 1);
    }

    public void decrementSuccess(String module) {
        decrementDelta(module, 1, 2);
    }

    public void decrementFail(String module) {
        decrementDelta(module, 1, 3);
    }

    /**
     * Works like incrementDelta but subtracts and does not log. Counts are not held at zero:
     * decrementing an unseen module creates it and leaves that counter at -1.
     */
    private void decrementDelta(String module, int delta, int type) {
        if (TextUtils.isEmpty(module)) {
            return;
        }
        Count counters;
        synchronized (this) {
            counters = count.get(module);
            if (counters == null) {
                counters = new Count();
                count.put(module, counters);
            }
        }
        switch (type) {
            case 1:
                counters.total.addAndGet(-delta);
                break;
            case 2:
                counters.success.addAndGet(-delta);
                break;
            case 3:
                counters.failed.addAndGet(-delta);
                break;
        }
    }

    public static class Count implements Parcelable {
        /**
         * Package-visible so TaskGroup can add to them directly without taking its lock.
         */
        AtomicInteger total = new AtomicInteger(0);
        AtomicInteger success = new AtomicInteger(0);
        AtomicInteger failed = new AtomicInteger(0);

        /**
         * Starts all three counters at zero; used for new modules and as the base when reading
         * JSON.
         */
        private Count(){}

        public Count(int total, int success, int failed) {
            this.total.set(total);
            this.success.set(success);
            this.failed.set(failed);
        }

        private Count(Parcel source) {
            total.set(source.readInt());
            success.set(source.readInt());
            failed.set(source.readInt());
        }

        public int getTotal() {
            return total.get();
        }

        public int getSuccess() {
            return success.get();
        }

        public int getFailed() {
            return failed.get();
        }

        /**
         * Sets the failed count to an absolute value rather than adding to it.
         */
        public void changeFailed(int failed){
            this.failed.set(failed);
        }

        @Override
        public String toString() {
            // Example: total 5, success 3, failed 1 prints [total:5 success:3 fail:1].
            return String.format("[total:%s success:%s fail:%s]", total.toString(), success.toString(), failed.toString());
        }

        private static Count createFromJson(String json){
            Count count = new Count();
            if(!TextUtils.isEmpty(json)){
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        if(object!=null) {
                            // Each object is checked for total, then success, then failed, and
                            // only the first key found is applied; a stored -1 counts as absent,
                            // so an object whose total is -1 falls through to the other checks and
                            // total stays 0.
                            int total = object.optInt("total",-1);
                            if(total!=-1){
                                count.total.set(object.getInt("total"));
                            }else{
                                int success = object.optInt("success",-1);
                                if(success!=-1){
                                    count.success.set(object.getInt("success"));
                                }else{
                                    int failed = object.optInt("failed",-1);
                                    if(failed!=-1){
                                        count.failed.set(object.getInt("failed"));
                                    }
                                }
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return count;
        }

        private String toJson(){
            // Writes three one-key objects in fixed order, e.g.
            // [{"total":5},{"success":3},{"failed":1}], the shape createFromJson reads.
            JSONArray array = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("total",total.get());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject jsonObjectSuccess = new JSONObject();
            try {
                jsonObjectSuccess.put("success",success.get());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject jsonObjectFail = new JSONObject();
            try {
                jsonObjectFail.put("failed",failed.get());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(jsonObject);
            array.put(jsonObjectSuccess);
            array.put(jsonObjectFail);
            return array.toString();
        }


        public static final Parcelable.Creator<Count> CREATOR = new Parcelable.Creator<Count>() {

            @Override
            public Count createFromParcel(Parcel source) {
                return new Count(source);
            }

            @Override
            public Count[] newArray(int size) {
                return new Count[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order total, success, failed must match the read order in the parcel
            // constructor.
            dest.writeInt(total.get());
            dest.writeInt(success.get());
            dest.writeInt(failed.get());
        }
    }
}
