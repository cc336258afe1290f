package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LcpConstants;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentTypeEnum;

/**
 * 文档模块的工具：重要文档的分类，以及文档服务器（服务 id rpdo001）上接口的地址。
 */
public final class FileUtil {
    static final String DEFAULT_DOC_SERVER = "https://api.sync.example/docapi/";

    private FileUtil() {
    }

    /**
     * Word、PPT、PDF、Excel、EPUB 和 UMD 是重要文档，其余类型归入其他文档。
     */
    public static boolean isDefCategory(DocumentTypeEnum type) {
        return type == DocumentTypeEnum.WORD || type == DocumentTypeEnum.PPT || type == DocumentTypeEnum.PDF
                || type == DocumentTypeEnum.EXCEL || type == DocumentTypeEnum.EPUB || type == DocumentTypeEnum.UMD;
    }

    /**
     * 文档服务器上 bizUrl 接口的地址，请求带上文档 realm 的账号票据。
     */
    public static BizURIRoller getDocURIRoller(String bizUrl) {
        String[] servers = null;
        try {
            LenovoPsService service = LcpConfigHub.init().getLenovoPsService();
            if (service != null) {
                servers = service.getServerAddresses(LcpConstants.DOC_SID);
            }
        } catch (RuntimeException e) {
            LogUtil.w("FileUtil", "doc server lookup failed", e);
        }
        if (servers == null || servers.length == 0) {
            servers = new String[] {DEFAULT_DOC_SERVER};
        }
        return new BizURIRoller(servers, bizUrl, LcpConfigHub.init().getLenovoId(), LcpConstants.DOC_RID);
    }
}
