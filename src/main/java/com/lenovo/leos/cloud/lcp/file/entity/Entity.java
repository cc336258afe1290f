package com.lenovo.leos.cloud.lcp.file.entity;

import java.io.IOException;

/**
 * <code>Entity</code>表示被上传的对象,
 * 对应有以下几种类型:
 *  1) {@link FileEntity} 基于文件系统的文件对象,数据来源于外部文件
 *  2) {@link InputStreamEntity} 基于IO流的文件对象,数据来源应用程序自己产生
 */
public interface Entity<T extends MetaInfo> {

    /**
     * 获取原始文件的大小
     *
     * @return 大小
     */
    public long length();


    /**
     * 文件的名称
     *
     * @return 名称
     */
    public String name();

    /**
     * 返回文件的Content-Type
     */
    public String getContentType();

    /**
     * 元数据对象
     *
     * @return
     */
    public T getMetaInfo();

    /**
     * 设置元数据对象
     *
     * @param metaInfo
     */
    public void setMetaInfo(T metaInfo);


    /**
     * 根据offset返回可用的文件数据,如果达到文件末端,buff将被只包括文件的末端,length表示实际文件数据的大小
     *
     * @param byteBuf 待填充的数据对象
     * @param offset  数据偏移位置
     * @return 如果成功,返回实际读取的文件数据长度,-1表示文件末端, 大于0表示填充数据成功
     * @throws java.io.IOException
     */
    public int getData(byte[] byteBuf, long offset) throws IOException;

    /**
     * 设置当前文件的Content-Type属性
     *
     * @param contentType CONTENT—TYPE内容
     */
    public void setContentType(String contentType);
}
