package com.lenovo.lps.reaper.sdk.db;

import com.lenovo.lps.reaper.sdk.api.ParamMap;
import com.lenovo.lps.reaper.sdk.config.ServerConfig;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.Priority;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

public class Event {
	
	public Event(String id, String pkg, String account,
			int sessionId, int randomVal, long sessionTimeFirst,
			long sessionTimePre, long sessionTimeCur, int visits,
			String category, String action, String label, double value,
			int networkStatus, int netSubType, String userId,
			String userIdClass, long eventTime, int appVersionCode,
			String appVersionName, String appChannel, Priority prio, ParamMap param) {
		super();
		this.id = id;
		this.pkg = pkg;
		this.account = account;
		this.sessionId = sessionId;
		this.randomVal = randomVal;
		this.sessionTimeFirst = sessionTimeFirst;
		this.sessionTimePre = sessionTimePre;
		this.sessionTimeCur = sessionTimeCur;
		this.visits = visits;
		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
		this.networkStatus = networkStatus;
		this.netSubType = netSubType;
		this.userId = userId;
		this.userIdClass = userIdClass;
		this.eventTime = eventTime;
		this.appVersionCode = appVersionCode;
		this.appVersionName = appVersionName;
		this.appChannel = appChannel;
		this.prio = prio;
		this.param = param;
	}
	
	public Event() {
	}
	public Event(String id) {
        this.id = id;
    }
    public Event(String id, String pkg, String account,
    		Integer sessionId, Integer randomVal, Long sessionTimeFirst,
    		Long sessionTimePre, Long sessionTimeCur, Integer visits,
    		String category, String action, String label, Double value,
    		Integer networkStatus, Integer netSubType, String userId,
    		String userIdClass, Long eventTime, Integer appVersionCode,
    		String appVersionName, String appChannel, Priority prio, ParamMap param) {
		super();
		this.id = id;
		this.pkg = pkg;
		this.account = account;
		this.sessionId = sessionId;
		this.randomVal = randomVal;
		this.sessionTimeFirst = sessionTimeFirst;
		this.sessionTimePre = sessionTimePre;
		this.sessionTimeCur = sessionTimeCur;
		this.visits = visits;
		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
		this.networkStatus = networkStatus;
		this.netSubType = netSubType;
		this.userId = userId;
		this.userIdClass = userIdClass;
		this.eventTime = eventTime;
		this.appVersionCode = appVersionCode;
		this.appVersionName = appVersionName;
		this.appChannel = appChannel;
		this.prio = prio;
		this.param = param;
	}
    private String id;
    private String pkg;
    private String account;
    
    private Integer sessionId=0;
    private Integer randomVal=0;
    private Long sessionTimeFirst=(long)0;
    private Long sessionTimePre=(long)0;
    private Long sessionTimeCur=(long)0;
    private Integer visits=0;

    // Values for event.
    private String category;

    private String action;

    private String label;

    private Double value = 0.0;
    
    private Integer networkStatus=0;
    private Integer netSubType=0;

    private String userId;

    private String userIdClass;
    
    private Long eventTime=(long)0;
    private Integer appVersionCode=0;
    private String appVersionName;
    private String appChannel;
    private SecureRandom RANDOM = new SecureRandom(String
			.valueOf(System.currentTimeMillis()).getBytes());
    
    private Priority prio;
    private ParamMap param;

	public String getAccount() {
		return account;
	}

	public String getAction() {
		return action;
	}

	public String getAppChannel() {
		return appChannel;
	}

	public int getAppVersionCode() {
		return appVersionCode;
	}
	public String getAppVersionName() {
		return appVersionName;
	}

	public String getCategory() {
		return category;
	}

	public long getEventTime() {
		return eventTime;
	}

	public String getExtraParamsWithString() {
		if (param == null) {
			return "";
		}
		
		Map<String, String> map = param.getExtraParams();
		if (map.size() == 0) {
			return "";
		}
		
		Set<Map.Entry<String, String>> set = map.entrySet();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : set) {
			sb.append(String.format("%s\u0003%s\u0002", entry.getKey(), entry.getValue()));
		}
		
		return sb.substring(0, sb.length() - 1);
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public int getLogType() {
		if (this.getCategory().equals("__PAGEVIEW__")) {
			return (int) this.getValue();
		}
		return 0;
	}

	public int getNetSubType() {
		return netSubType;
	}

	public int getNetworkStatus() {
		return networkStatus;
	}

	public ParamMap getParam() {
		return param;
	}

	public ParamMap getParamMap() {
		return param;
	}

	public String getParamName(int index) {
		if (param == null) {
			return "";
		}
		return param.getName(index);
	}

	public String getParamValue(int index) {
		if (param == null) {
			return "";
		}
		return param.getValue(index);
	}

	public String getPkg() {
		return pkg;
	}

	public Priority getPrio() {
		return prio;
	}
	
	public Priority getPriority() {
		return prio;
	}

	public int getRandomVal() {
		return randomVal;
	}

	public int getSessionId() {
		return sessionId;
	}

	public long getSessionTimeCur() {
		return sessionTimeCur;
	}

	public Long getSessionTimeFirst() {
		return sessionTimeFirst;
	}

	public long getSessionTimePre() {
		return sessionTimePre;
	}

	public long getTimestampEvent() {
		return eventTime;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserIdClass() {
		return userIdClass;
	}

	public double getValue() {
		return value;
	}

	public int getVisits() {
		return this.visits;
	}
	
	private String getParamMapString(ParamMap param) {
		if (param == null) {
			param = new ParamMap();
		}

		return param.toString();
	}
	
	private int getPriority(Priority prio) {
		if (prio == null) {
			return 1;
		}
		
		return prio.ordinal();
	}
	
    public static boolean check(String category, String action, double value) {
		if (category == null || category.length() == 0 || action == null
				|| action.length() == 0) {
			if (Logger.isErrorEnabled())
				Logger.error(new StringBuilder()
						.append("event category and action must not be null or empty.")
						.append(" category=")
						.append(category == null ? "null" : category)
						.append(" action=")
						.append(action == null ? "null"
								: action).toString());

			return false;
		}
		if (!ServerConfig.getInstance().isEventNeeded(category, action, value)) {
			if (Logger.isDebugEnabled())
				Logger.debug(new StringBuilder()
						.append("server config the event is no need send: ")
						.append("category: ").append(category)
						.append(" action: ").append(action)
						.append("value: ").append(value).toString());

			return false;
		}
		return true;

	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setAppChannel(String appChannel) {
		this.appChannel = appChannel;
	}

	public void setAppVersionCode(int appVersionCode) {
		this.appVersionCode = appVersionCode;
	}
	
	public void setAppVersionCode(Integer appVersionCode) {
		this.appVersionCode = appVersionCode;
	}
	
	public void setAppVersionName(String appVersionName) {
		this.appVersionName = appVersionName;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}
	
	public void setEventTime(Long eventTime) {
		this.eventTime = eventTime;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setNetSubType(int netSubType) {
		this.netSubType = netSubType;
	}
	
	public void setNetSubType(Integer netSubType) {
		this.netSubType = netSubType;
	}

	public void setNetworkStatus(int networkStatus) {
		this.networkStatus = networkStatus;
	}
	
	public void setNetworkStatus(Integer networkStatus) {
		this.networkStatus = networkStatus;
	}

	public void setParam(ParamMap param) {
		this.param = param;
	}

	public void setParamMap(ParamMap param) {
		this.param = param;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}
	
	public void setPrio(Priority prio) {
		this.prio = prio;
	}
	public void setPriority(Priority prio) {
		this.prio = prio;
	}

	public void setRandomVal(int randomVal) {
		this.randomVal = randomVal;
	}
	
	public void setRandomVal(Integer randomVal) {
		this.randomVal = randomVal;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	
	public void setSessionId(Integer sessionId) {
		this.sessionId = sessionId;
	}

	public void setSessionTimeCur(long sessionTimeCur) {
		this.sessionTimeCur = sessionTimeCur;
	}
	
	public void setSessionTimeCur(Long sessionTimeCur) {
		this.sessionTimeCur = sessionTimeCur;
	}

	public void setSessionTimeFirst(long sessionTimeFirst) {
		this.sessionTimeFirst = sessionTimeFirst;
	}
	
	public void setSessionTimeFirst(Long sessionTimeFirst) {
		this.sessionTimeFirst = sessionTimeFirst;
	}

	public void setSessionTimePre(long sessionTimePre) {
		this.sessionTimePre = sessionTimePre;
	}
	
	public void setSessionTimePre(Long sessionTimePre) {
		this.sessionTimePre = sessionTimePre;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setUserIdClass(String userIdClass) {
		this.userIdClass = userIdClass;
	}
	
	public void setValue(double value) {
		this.value = value;
	}

	public void setValue(Double value) {
		this.value = value;
	}

	public void setVisits(int visits) {
		this.visits = visits;
	}
	
	public void setVisits(Integer visits) {
		this.visits = visits;
	}
	
    public Event(String pkg, String account,  String category, String action,
			String label, double value, String userId, String userIdClass,
			Priority prio, ParamMap param) {
		super();
		this.id = pkg.hashCode() + "_" + System.nanoTime() + "_"
				+ RANDOM.nextInt(Integer.MAX_VALUE);
		this.pkg = pkg;
		this.account = account;

		this.category = category;
		this.action = action;
		this.label = label;
		this.value = value;
		
		this.userId = userId;
		this.userIdClass = userIdClass;
		
		this.prio = prio;
		this.param = param;
		this.eventTime = System.currentTimeMillis();
	}

	@Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	builder.append(id).append("\u0001").append(pkg).append("\u0001")
    	.append(account).append("\u0001").append(sessionId)
    	.append("\u0001").append(randomVal).append("\u0001")
    	.append(sessionTimeFirst).append("\u0001")
    	.append(sessionTimePre).append("\u0001")
    	.append(sessionTimeCur).append("\u0001").append(visits)
    	.append("\u0001").append(category).append("\u0001")
    	.append(action).append("\u0001").append(label).append("\u0001")
    	.append(value).append("\u0001").append(networkStatus)
    	.append("\u0001").append(netSubType).append("\u0001")
    	.append(userId).append("\u0001").append(userIdClass)
    	.append("\u0001").append(eventTime).append("\u0001")
    	.append(appVersionCode).append("\u0001")
    	.append(appVersionName).append("\u0001")
    	.append(appChannel).append("\u0001")
    	.append(getPriority(prio)).append("\u0001")
    	.append(getParamMapString(param));
    	return builder.toString();
    }
}
