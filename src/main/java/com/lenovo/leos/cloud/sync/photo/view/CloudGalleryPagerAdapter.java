/*
 * Pages cloud photos and interleaves ad slots into a photo-detail pager. Photo metadata is fetched
 * in pages of 500 items. loadImageInfos starts a request and marks the page LOADING. The result
 * comes back through getShortImageSuccess or getShortImageFailed, which update the per-page status
 * and failure counters and fill ids into the current album's list. When photo-detail ads are
 * enabled, getCount, getRealPosiotion and showAdView map between adapter positions and photo
 * positions, placing one ad per rowAd photos counted outward from the entry photo. getAdView
 * builds each ad slot, requests its data once per position, caches it and loads its image into the
 * slot's views.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.img.LaxImage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.AdLoadingPageData;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterAdData;
import com.lenovo.leos.cloud.sync.UIv5.inter.PhotoAdDate;
import com.lenovo.leos.cloud.sync.UIv5.util.AdUtilV6;
import com.lenovo.leos.cloud.sync.UIv5.view.AdImageView;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.CommonHelper;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudGalleryPagerAdapter extends GalleryPagerAdapter {

    /**
     * Number of photos between ad slots, replaced in the constructor by the configured value;
     * getPositionAddAd uses it as a divisor, so it must not be 0.
     */
    private int rowAd = 5;//广告间隔，可配

    //广告位状态常量
    public static final int LOADING = 1;
    /**
     * With LOADING, these are the per-page states kept in imageLoadStatus; the AD_ constants below
     * reuse values 1 and 2 but are stored only in adStatus.
     */
    public static final int SUCCESS = 2;
    public static final int FAIL = 3;
    public static final int AD_LOADING = 1;//广告状态的加载中
    public static final int AD_LOADED = 2;//广告状态的加载完成

    public CloudGalleryPagerAdapter(Context context, MediaQueryTask queryTask, ImageLoadTask loadTask, ArrayList<Album> albums, int entry, int pageSize, int allCount) {
        super(context, queryTask, loadTask, albums, entry, pageSize, allCount);
        // 5 is the fallback passed to readInt when the setting is absent.
        rowAd = SyncSwitcherManager.readInt("v6_big_picture_ad_row", 5);
    }

    /**
     * Requests metadata for one page: page p covers items p*500 up to p*500+500, with the end cut
     * back to getAllcount() when the total is smaller, e.g. page 2 asks for 1000 to 1500. A page
     * already LOADING or SUCCESS is left alone. A FAILed page is retried only while its failure
     * count is 1 or 2, so after the third failure it is not requested again.
     */
    @Override
    public void loadImageInfos(int pagePosition) {
        if (imageLoadStatus.containsKey(pagePosition)) {
            int status = imageLoadStatus.get(pagePosition);
            if (status == LOADING) {
                LogUtil.d("GalleryPagerAdapter", "pagePosition is Loading pagePosition is" + pagePosition);
            } else if (status == FAIL) {
                // getShortImageFailed records a count before it sets FAIL, so this lookup finds an
                // entry.
                int failedNum = failedMap.get(pagePosition);
                if (failedNum > 0 && failedNum < 3) {//失败三次后不再加载
                    int allCount = getAllcount();
                    int from = pagePosition * 500;
                    int to = from + 500;
                    if (allCount < to) {
                        getHelper().loadCloudImages("", pagePosition, from, getAllcount());
                    } else {
                        getHelper().loadCloudImages("", pagePosition, from, to);
                    }
                    // Marking LOADING right after the request stops repeated calls from sending
                    // duplicates until a success or failure callback changes the state.
                    imageLoadStatus.put(pagePosition, LOADING);
                }
            }
        } else {
            int allCount = getAllcount();
            int from = pagePosition * 500;
            int to = from + 500;
            if (allCount < to) {
                getHelper().loadCloudImages("", pagePosition, from, getAllcount());
            } else {
                getHelper().loadCloudImages("", pagePosition, from, to);
            }
            imageLoadStatus.put(pagePosition, LOADING);
        }
    }

    /**
     * Expects msg.obj to map a page number to its list of ShortImageInfo and ignores any other
     * payload. The lists of all keys are merged, and the last key seen is taken as the page, which
     * is then marked SUCCESS.
     */
    @Override
    public void getShortImageSuccess(Message msg) {
        if (!(msg.obj instanceof HashMap)) {
            return;
        }
        HashMap<Integer, List<ShortImageInfo>> result = null;
        try {
            result = (HashMap<Integer, List<ShortImageInfo>>) msg.obj;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result == null) {
            return;
        }
        int pagePosition = 0;
        List<ShortImageInfo> shortImageInfos = new ArrayList<>();
        for (int page : result.keySet()) {
            shortImageInfos.addAll(result.get(page));
            pagePosition = page;
        }
        imageLoadStatus.put(pagePosition, SUCCESS);
        int size = shortImageInfos.size();
        // A full page of 500 ends at from+500, while a shorter page is taken as the last one and
        // ends at getAllcount(); e.g. page 1 with 500 results covers album indexes 500 to 999.
        int from = pagePosition * 500;
        int to = 0;
        if (size == 500) {
            to = from + 500;
        } else {
            to = getAllcount();
        }
        if (getMCurrentAlbum() != null) {
            List<ShortImageInfo> shortInfos = getMCurrentAlbum().getShortImageInfos();
            // Ids are copied only when the album's list already reaches the range end; otherwise
            // the page is still marked SUCCESS but nothing is filled.
            if (shortInfos != null && shortInfos.size() >= to) {
                for (int i = from; i < to; i++) {
                    // Only placeholders with id 0 are filled; result index i-from lines up with
                    // album index i, so album index 503 takes result 3.
                    if (shortInfos.get(i).get_id() == 0) {
                        shortInfos.get(i).set_id(shortImageInfos.get(i-from).get_id());
                    }
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * msg.obj is the failed page number. Its failure count starts at 1 and grows by one per
     * failure, and the page is marked FAIL so loadImageInfos can retry it.
     */
    @Override
    public void getShortImageFailed(Message msg) {
        Integer position = (Integer) msg.obj;
        if (failedMap.containsKey(position)) {
            int num = failedMap.get(position);
            int newNum = num + 1;
            failedMap.put(position, newNum);
        } else {
            failedMap.put(position, 1);
        }
        imageLoadStatus.put(position, FAIL);
    }

    @Override
    public ShortImageInfo getShortImage(int position) {
        // Returns null for a missing album, a missing list or an index past its end, rather than
        // throwing.
        if (getMCurrentAlbum() == null || getMCurrentAlbum().getShortImageInfos() == null || getMCurrentAlbum().getShortImageInfos().size() <= position) {
            return null;
        }
        return getMCurrentAlbum().getShortImageInfos().get(position);
    }

    /**
     * With photo-detail ads on, the photo count from the superclass is widened by the number of ad
     * slots that getPositionAddAd places among them.
     */
    @Override
    public int getCount() {
        int count = super.getCount();
        LogHelper.d("GalleryPagerAdapter", "photo Detail isShowAd:" + CommonHelper.isShowAd(CommonHelper.AdTag.PHOTO_DETAIL));
        if (CommonHelper.isShowAd(CommonHelper.AdTag.PHOTO_DETAIL)) {
            return getPositionAddAd(count);
        } else {
            return count;
        }
    }

    /**
     * Turns an adapter position into a photo index by subtracting every ad slot at or before it.
     * With entry 0 and rowAd 5, ads sit at 5 and 11, so position 7 becomes photo 6.
     */
    @Override
    public int getRealPosiotion(int position) {
        int newPosition = position;
        if (CommonHelper.isShowAd(CommonHelper.AdTag.PHOTO_DETAIL)) {
            int adCount = 0;
            for (int i = 0; i <= position; i++) {
                if (showAdView(i)) {
                    adCount++;
                }
            }
            newPosition = newPosition - adCount;
        }
        return newPosition;
    }

    /**
     * Counts ad slots among indexes 0 to count, measured from the entry photo. At or before the
     * entry, an ad falls where entry-i+1 is a positive multiple of rowAd; after it, where i-entry
     * is. With entry 0, rowAd 5 and count 10, indexes 5 and 10 qualify, giving 12.
     */
    @Override
    public int getPositionAddAd(int count) {
        int position = count;
        if (CommonHelper.isShowAd(CommonHelper.AdTag.PHOTO_DETAIL)) {
            int adCount = 0;
            for (int i = 0; i <= position; i++) {
                if (i <= getEntry()) {
                    if ((getEntry() - i + 1) % (rowAd) == 0 && (getEntry() - i + 1) / (rowAd) > 0) {
                        adCount++;
                    }
                } else {
                    if ((i - getEntry()) % (rowAd) == 0 && (i - getEntry()) / (rowAd) > 0) {
                        adCount++;
                    }
                }
            }
            position = position + adCount;
        }
        return position;
    }

    /**
     * j is the adapter position of the entry photo. The distance from j is counted as position-j+1
     * on or after it and j-position+1 before it, and each positive multiple of rowAd+1 marks an
     * ad. With entry 0 and rowAd 5, j is 0, so positions 5 and 11 give 6 and 12 and are ads.
     */
    @Override
    public boolean showAdView(int position) {
        if (CommonHelper.isShowAd(CommonHelper.AdTag.PHOTO_DETAIL)) {
            int j = getPositionAddAd(getEntry());
            int i;
            if (position >= j) {
                i = Math.abs(position - j + 1);
            } else {
                i = Math.abs(j - position + 1);
            }
            if (i % (rowAd + 1) == 0 && i / (rowAd + 1) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a total of 0, which loadImageInfos and getShortImageSuccess use as the item count
     * when cutting a page range short.
     */
    @Override
    public int getAllcount() {
        return 0;
    }

    //广告位的视图
    public class AdPhotoView {
        private TextView memberView;
        private AdImageView imageView;
        private RelativeLayout rootView, loadingView;
        private View errorView;
        /**
         * Ad data set when the image load starts; the show report and the ad click both read it
         * from here.
         */
        private AdLoadingPageData adDate;
        /**
         * Adapter position of the slot, used as the key into adStatus, adMap and reportAdMap.
         */
        private int position;

        /**
         * Looks up the ad layout's views; getAdView builds a new holder each time a slot is
         * instantiated.
         */
        AdPhotoView(View view, int position) {
            imageView = (AdImageView) view.findViewById(R.id.ad_image);
            memberView = (TextView) view.findViewById(R.id.buy_member);
            rootView = (RelativeLayout) view.findViewById(R.id.ad_photo_relayout);
            loadingView = (RelativeLayout) view.findViewById(R.id.ad_loading_layout);
            errorView = view.findViewById(R.id.ad_loading_layout_failure);
            this.position = position;
        }
    }

    /**
     * Page number to LOADING, SUCCESS or FAIL; a page with no entry has never been requested.
     */
    private Map<Integer, Integer> imageLoadStatus = new HashMap<>();//position 0为起点

    /**
     * Page number to how many times its metadata request has failed; loadImageInfos stops retrying
     * at 3.
     */
    private Map<Integer, Integer> failedMap = new HashMap<>();

    /**
     * Keyed by the slot position as a string; an entry exists only for ads whose data came back
     * with a non-empty image URL.
     */
    private ConcurrentHashMap<String, AdLoadingPageData> adMap = new ConcurrentHashMap<>();//记录当前的广告数据

    /**
     * Slot position to AD_LOADING while a request is in flight, or AD_LOADED once its callback
     * ran.
     */
    private ConcurrentHashMap<String, Integer> adStatus = new ConcurrentHashMap<>();//广告位的状态

    /**
     * Slot positions whose show event has already been sent, so each position reports at most
     * once.
     */
    private List<Integer> reportAdMap = new ArrayList<>();

    /**
     * Decides how to fill a slot. A request in flight is left to finish, and cached data is
     * reloaded into the new views. A slot with no cached data, whether never requested or finished
     * without a usable ad, gets a fresh request.
     */
    private void loadAdImage(AdPhotoView viewHolder) {

        if (adStatus.containsKey(String.valueOf(viewHolder.position))) {
            LogHelper.d("GalleryPagerAdapter", "updateAdViewHolderadStatus.containsKey(groupPosition) :" + viewHolder.position);
            int status = adStatus.get(String.valueOf(viewHolder.position));
            if (status == AD_LOADING) {
                //处于loading的状态直接返回如果所有的状态都进行请求广告那么是不合理的
                return;
            }
            if (adMap.containsKey(String.valueOf(viewHolder.position))) {//如果有数据显示
                LogHelper.d("GalleryPagerAdapter", "updateAdViewHolderadMap.containsKey(groupPosition) :" + viewHolder.position);
                AdLoadingPageData adLoadingPageData = adMap.get(String.valueOf(viewHolder.position));
                if (adLoadingPageData != null) {
                    String imgUrl = adLoadingPageData.getImgUrl();
                    if (!TextUtils.isEmpty(imgUrl)) {
                        //设置数据
                        loadAdImage(imgUrl, viewHolder, adLoadingPageData);
                    }
                }
            } else {//没有加载数据或者加载失败
                LogHelper.d("GalleryPagerAdapter", "updateAdViewHolder!adMap.containsKey(groupPosition)1 :" + viewHolder.position);
                loadAd(viewHolder);
            }

        } else {
            LogHelper.d("GalleryPagerAdapter", "updateAdViewHolder!adStatus.containsKey(groupPosition)2 :" + viewHolder.position);
            loadAd(viewHolder);

        }
    }

    /**
     * Marks the slot AD_LOADING before the request so loadAdImage does not send a second one
     * meanwhile. The holder travels inside the request and is read back from the response, so the
     * callback updates the slot that asked.
     */
    private void loadAd(final AdPhotoView viewHolder) {
        //请求广告码
        adStatus.put(String.valueOf(viewHolder.position), AD_LOADING);
        LogHelper.d("GalleryPagerAdapter", "adstatus add groupPosition AD_LOADING: " + viewHolder.position);
        LogHelper.d("GalleryPagerAdapter", "viewholder hashCode1: " + viewHolder.hashCode() + "position:" + viewHolder.position);
        AmsAgent.dealWith(new PhotoAdDate.Request(getContext(), "21", "photodetail_flow", 0, 0, viewHolder), new AmsAgent.ResponseEvent() {
            @Override
            public void closeDeal(AmsInteraction.AmsResponse response) {
                LogUtil.i("GalleryPagerAdapter", "Ad-requestGroupData -closeDeal=" + (response == null));
                if (response instanceof InterAdData.Response) {
                    boolean isSuccess = response.isHttpSuccess();
                    AdPhotoView adPhotoView = (AdPhotoView) ((PhotoAdDate.Response) response).getObject();
                    // Set before the success check, so a failed request leaves the slot AD_LOADED
                    // without data, and the next bind requests again.
                    adStatus.put(String.valueOf(adPhotoView.position), AD_LOADED);//变成完成的状态
                    LogUtil.d("GalleryPagerAdapter", "Ad----Response-isSuccess=" + isSuccess);
                    if (isSuccess) {
                        InterAdData.Response response1 = (InterAdData.Response) response;
                        if (response1.getAdPageData() != null) {
                            AdLoadingPageData adPageData = response1.getAdPageData();
                            if (adPageData != null) {
                                String imgUrl = adPageData.getImgUrl();
                                if (!TextUtils.isEmpty(imgUrl)) {
                                    //设置数据
                                    // The show report in the image callback requires this entry.
                                    adMap.put(String.valueOf(adPhotoView.position), adPageData);//保存数据
                                    loadAdImage(imgUrl, adPhotoView, adPageData);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Starts filling the ad slot, then adds the view to the container at full width and height (-1
     * is MATCH_PARENT) and returns it.
     */
    @Override
    public View getAdView(View view, final int position, ViewGroup container) {

        final AdPhotoView adViewHolder = new AdPhotoView(view, position);
        loadAdImage(adViewHolder);
        container.addView(view, -1, -1);
        return view;
    }

    /**
     * Shows the loading state, then loads the image asynchronously. The image view's tag is set to
     * the holder and read back in the callback, so the result lands on the holder most recently
     * bound to that view.
     */
    private void loadAdImage(String imageUrl, final AdPhotoView adPhotoView, AdLoadingPageData adLoadingPageData) {
        adPhotoView.adDate = adLoadingPageData;
        TheApp.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adPhotoView.loadingView.setVisibility(View.VISIBLE);
                adPhotoView.rootView.setVisibility(View.GONE);
                adPhotoView.errorView.setVisibility(View.GONE);
            }
        });
        final AdImageView imageView = adPhotoView.imageView;
        imageView.setTag(adPhotoView);
        LogHelper.d("GalleryPagerAdapter", "adphotoview position is " + adPhotoView.position + "adphotoview hashcode is " + adPhotoView.hashCode());
        LaxImage.me().load(imageUrl, imageView, new LaxImage.ILaxEasy() {
            @Override
            public void loaded(Drawable draw, String imgUrl) {
                if (draw != null) {
                    TheApp.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            AdPhotoView adPhotoView1 = (AdPhotoView) imageView.getTag();
                            LogHelper.d("GalleryPagerAdapter", "adphotoview position1 is " + adPhotoView1.position + "adphotoview hashcode1 is " + adPhotoView1.hashCode());
                            // A show event and third-party report are sent only the first time a
                            // position with cached data displays its image.
                            if (!reportAdMap.contains(adPhotoView1.position) && adMap.containsKey(String.valueOf(adPhotoView1.position))) {//如果有数据显示
                                LogHelper.d("GalleryPagerAdapter", "contentShowEvent, photo_detail 2 groupPosition is :$" + adPhotoView1.position);
                                V5TraceEx.INSTANCE.contentShowEvent("PhotoAlbum_N", "AD", "photo_detail", "");
                                AdUtilV6.reportShowToThird(getContext(), adPhotoView1.adDate);
                                reportAdMap.add(adPhotoView1.position);
                            }
                            adPhotoView1.imageView.setImageDrawable(draw);
                            adPhotoView1.loadingView.setVisibility(View.GONE);
                            adPhotoView1.rootView.setVisibility(View.VISIBLE);
                            adPhotoView1.errorView.setVisibility(View.GONE);
                            adPhotoView1.memberView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "Vip", "photo_detail", "");
                                    // The membership button opens the configured ad URL with
                                    // from=5 and request code 613.
                                    IntentUtil.onClickGoTargetWithPayCallback(getContext().getApplicationContext(), Config.getAdUrl() + "?from=5", true, 613);
                                }
                            });
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N", "Advert", "photo_detail", "");
                                    AdUtilV6.adImageClick(getContext(), imageView, adPhotoView1.adDate, false);
                                }
                            });
                        }
                    });
                } else {
                    // A null drawable swaps the loading view for the error view. The slot stays
                    // AD_LOADED with cached data, so a later bind loads the image again.
                    TheApp.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            AdPhotoView adPhotoView1 = (AdPhotoView) imageView.getTag();
                            adPhotoView1.loadingView.setVisibility(View.GONE);
                            adPhotoView1.rootView.setVisibility(View.GONE);
                            adPhotoView1.errorView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
    }
}
