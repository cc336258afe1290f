/*
 * Builds checksum records for the device's contacts. It walks all contact data rows ordered by raw
 * contact id and keeps only NAME, PHONE and EMAIL fields. Rows that share a cid are grouped, and
 * each finished group goes to IccChecksumUtil.buildIccChecksumVo. Every non-null result is stored
 * in a map field from checksum record to cid. That map is returned as is, so repeated calls on one
 * builder add to the same map.
 */
package com.lenovo.leos.cloud.sync.contact.icc.task.helper;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.RawContactDao;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.CheckSumVO;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.Data;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.contact.icc.util.IccChecksumUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IccContactChecksumBuilderImpl implements IccContactChecksumBuilder {

	private Task superTask;
	private RawContactDao dao;
	/**
	 * Filled only by buildOneContactChecksumRequest; each value is the record's own cid.
	 */
	private Map<CheckSumVO, Integer> revertAllChecksumVOMapV3=new HashMap<CheckSumVO, Integer>();
	
	public IccContactChecksumBuilderImpl(Context context,Task superTask) {
		this.dao=BizFactory.newRawContactDao();
		this.superTask=superTask;
	}
	
	@Override
	public Map<CheckSumVO, Integer> buildIccChecksum(final StepProgressListener stepProgressListener) throws UserCancelException {
		final List<Field> fields = new ArrayList<Field>();
		final List<Field> photos = new ArrayList<Field>();
		// Grouping relies on the "raw_contact_id" ordering passed below. A contact's rows must
		// arrive together, because a group is closed as soon as a field's cid differs from the
		// last collected field.
		dao.traverseAllContactData(new RawContactDao.DataVisitor() {
			@Override
			public boolean onVisit(Data data, int index, int total) {
				Field field = Field.newInstance(data);
				if(field!=null &&("PHONE".equals(field.mimetype) || "NAME".equals(field.mimetype) || "EMAIL".equals(field.mimetype))){
					Field field2 = null;
					if(fields.size()!=0){
						field2 = fields.get(fields.size()-1);
					}
					if("NAME".equals(field.mimetype)){
						field.flag = "-1";
					}else{
						field.flag = "MOBILE";
					}
					
					// a new contact starts: flush the fields collected for the previous one
					if(field2!=null && field.cid!=field2.cid){
						buildOneContactChecksumRequest(fields);
						fields.clear();
						fields.add(field);
						photos.clear();
						if("IMAGE".equals(field.mimetype)){
							photos.add(field);
						}
					}else{
						if("IMAGE".equals(field.mimetype)){
							photos.add(field);
						}
						fields.add(field);
					}
					// Progress is reported only for accepted fields, and the return value hands
					// cancellation back to the traversal; skipped rows always return true.
					stepProgressListener.onStepProgress(index, total, null);
					return !superTask.isCancelled();
				}else{
					LogUtil.d("TaskContactAdapter", "Unknown client field:"+data);
					return true;
				}
			}
		}, "raw_contact_id");
		// Cancellation is checked after the traversal, so a cancelled run throws instead of
		// returning a partial map.
		if (superTask.isCancelled()) {
			throw new UserCancelException();
		}
		// No later cid change flushes the last contact, so it is flushed here.
		if(fields.size()>0){
			buildOneContactChecksumRequest(fields);
		}
		
		return revertAllChecksumVOMapV3;
	}
	
	private void buildOneContactChecksumRequest(List<Field> fields) {
		CheckSumVO vo = IccChecksumUtil.buildIccChecksumVo(fields);
		if (vo != null) {
			revertAllChecksumVOMapV3.put(vo, vo.cid);
		}
	}


}
