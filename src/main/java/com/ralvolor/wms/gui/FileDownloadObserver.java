package com.ralvolor.wms.gui;

import java.io.File;

/**
 * 向一些类型的负载发送通知，当它们从服务器下载到客户端机器，通常用来做一些附加或扩大功能。
 */
public interface FileDownloadObserver
{
	/**
	 * 当从服务器已下载文件到客户端机器时由调用者调用本方法，由实现者处理相关逻辑。
	 * 
	 * @param serverFilePath
	 *            文件原服务器上的路径。
	 * @param downloadedFile
	 *            已下载到客户端机器的文件对象。
	 */
	public void notifyFileDownloaded(String serverFilePath, File downloadedFile);

}
