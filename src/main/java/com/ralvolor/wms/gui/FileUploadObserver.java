/*
 * Callback that receives a file's name after its upload succeeds.
 */
package com.ralvolor.wms.gui;

/**
 * 文件上传文件成功后的观察者接口。
 */
public interface FileUploadObserver
{
public abstract void notifyFileUploaded(String uploadedFileName);
}
