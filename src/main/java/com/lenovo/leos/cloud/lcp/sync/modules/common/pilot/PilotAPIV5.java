/*
 * Starts multi-threaded transfers between local pipes and remote storage, and reports failures by
 * returning a failed PilotFuture instead of throwing. upload resumes into the COS object saved in
 * the input pipe's odometer unless that object has expired, and otherwise creates a new one
 * through CosOperatorV5. It then attaches business parameters and lets the operator split the
 * write into thread tasks. download picks a TaskAssistant and hands the reading to
 * MultiTaskExecutor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.pilot;

import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.MultiTaskExecutor;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistant;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.TaskAssistantSuppliable;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.WriteOdometer;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.OutputPipe;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * COS 同步接口
 */
public final class PilotAPIV5 {

	private PilotAPIV5(){
		
	}
	
	public static PilotAPIV5 newInstance() {
		PilotAPIV5 impl = new PilotAPIV5();
		return impl;
	}
	

	/**
	 * 备份数据到COS
	 * @param dataProvider
	 * @param bizParams
	 * @return
	 */
	
	public PilotFuture upload(InputPipe dataProvider, Map<String, String> bizParams){
		try {
			WriteOdometer odometer = dataProvider.loadOdometer();
			CosObjectV5 cosObject = null;
			if(odometer != null){
				// The odometer target must be a CosObjectV5; any other type throws
				// ClassCastException, which the catch below turns into a failed future.
				cosObject = (CosObjectV5)odometer.getTarget();
				if(cosObject != null && cosObject.isExpired()){
					//能拿到COS对象，但该对象在COS已经不存在了。
					cosObject = null;
				}
			}
			CosOperatorV5 operator = new CosOperatorV5();
			if(cosObject == null){				
				cosObject = operator.createObject();
			}
			// A null or empty map leaves any callback data already on a resumed object unchanged.
			if(bizParams != null && bizParams.size() > 0){
				cosObject.setAppServerCallbackData(bizParams);
			}
			// The odometer is passed even when its expired target was replaced by a newly created
			// object.
			List<ThreadTask> threadJobs = operator.writeObject(dataProvider, cosObject, odometer);
			return new PilotFuture(cosObject, threadJobs);
		} catch (Exception e) {
			return PilotFuture.createFailFuture(e);
		}

	}
	
	
	public PilotFuture download(OutputPipe<Serializable> dataGetter, boolean standardRangeProtocol){
		try {
			TaskAssistant helper = getTaskAssistant(dataGetter);
			List<ThreadTask> threadJobs = MultiTaskExecutor.getInstance().readObject(dataGetter, helper, standardRangeProtocol);
			return new PilotFuture(null, threadJobs);
		} catch (Exception e) {
			return PilotFuture.createFailFuture(e);
		}
	}
	
	private TaskAssistant getTaskAssistant(OutputPipe<Serializable> dataGetter) throws Exception{
		// A pipe-supplied assistant wins; otherwise only a String target is accepted, and it
		// always gets standard Range headers regardless of download's standardRangeProtocol flag.
		if(dataGetter instanceof TaskAssistantSuppliable){
			return ((TaskAssistantSuppliable)dataGetter).getTaskAssistant();
		}
		Serializable target = dataGetter.target();
		if(target instanceof String){
			return new UrlReadTaskAssistantV5((String)target, true);
		}else{
			throw new Exception("暂不支持target("+target+")对应的下载类型 ");
		}
	}
	
}
