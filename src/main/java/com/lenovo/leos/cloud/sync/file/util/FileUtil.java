/*
 * Holds two static helpers: a test for the six default document categories, and a write of the
 * local document count into the shared statistics source.
 */
package com.lenovo.leos.cloud.sync.file.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;

public class FileUtil {
	private FileUtil(){
		
	}
    public static boolean isDefCategory(DocumentTypeEnum documentType){
    	// documentType must not be null, because equals is called on it.
    	return documentType.equals(DocumentTypeEnum.WORD)||documentType.equals(DocumentTypeEnum.PPT)
    			||documentType.equals(DocumentTypeEnum.PDF)||documentType.equals(DocumentTypeEnum.EXCEL)
    			||documentType.equals(DocumentTypeEnum.EPUB)||documentType.equals(DocumentTypeEnum.UMD);
    }
    
    public static void changeStatistics2DocCount(Context context,String docCount){
    	StatisticsInfoDataSource ds = StatisticsInfoDataSource.getInstance(context);
		// The count is stored as given under the "DOC_LOCAL" key, and then a change of the general
		// data type is announced.
		ds.getStatisticsData().put("DOC_LOCAL", docCount);
		ds.notifyDataChange(StatisticsInfoDataSource.DATA_TYPE_GENERAL);
    	
    }
}
