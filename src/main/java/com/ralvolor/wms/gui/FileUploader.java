/*
 * Uploads one local file to the server on a background thread with a Swing progress dialog.
 * loadFile first sends a request that only names the file. If the server reports that the file
 * exists, it asks the user whether to overwrite. Only then does it build a second request carrying
 * the File itself and start the uploader thread. The uploader sets itself as the request's
 * progress monitor, scales the dialog to the content length and updates it from notifyOutputBytes.
 * In notifyEndRequest it closes the dialog, reads the server's boolean result, tells the observer
 * and shows a message.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.sys.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.solrinix.client.HTTPRequest;
import com.solrinix.client.HTTPRequestMonitor;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.swing.ZCFixPanel;

/**
 * 单个文件上传器。
 */
public class FileUploader implements HTTPRequestMonitor, Runnable
{
	private java.awt.Component owner;
	/*上传/下载/读文件时的浮动条*/
	private javax.swing.ProgressMonitor pm;
	/*被上传文件的总字节数*/
	private Integer bytesAll;
	private String bytesAllStr;
	private int catalog;
	private int opr;
	private HTTPRequest request;
	private FileUploadObserver observer;
	private String fileName;
	/**
	 * Right shift applied to byte counts for the progress bar: 10 gives kilobytes, and large files
	 * raise it to 20 for megabytes.
	 */
	private int unitBytesOfProgress = 10;
	
	FileUploader(java.awt.Component owner, int catalog, int opr, HTTPRequest request, String fileName, FileUploadObserver observer)
	{
		this.owner = owner;
		this.catalog = catalog;
		this.opr = opr;
		this.request = request;
		this.fileName = fileName;
		this.observer = observer;
		this.request.setProgressMonitor(this);
		// The total comes from the request's content length, so the request must already carry the
		// file.
		bytesAll = new Integer(request.getContentLength());
		if(pm == null)
		{
			pm = new javax.swing.ProgressMonitor(owner, "上传进度", "", 0, 100);
			// Zero delays make the dialog appear at once instead of after Swing's default wait.
			pm.setMillisToDecideToPopup(0);
			pm.setMillisToPopup(0);
		}
		int kilos = bytesAll.intValue() >> unitBytesOfProgress;
		// Above 10240 KB the bar counts megabytes: a 52,428,800-byte file is 51200 KB, so the
		// shift becomes 20 and the maximum 50.
		if(kilos > 10240)
		{
			unitBytesOfProgress *= 2;
			pm.setMaximum(bytesAll.intValue() >> unitBytesOfProgress);
		}
		else
			pm.setMaximum(kilos);

		bytesAllStr = new StringBuffer("，共 ").append(java.text.NumberFormat.getInstance().format(bytesAll.intValue())).toString();
	}
	/**
	 * 从本地路径localFile上传文件。操作类别为1，操作代码为12。
	 */
	public static void loadFile(java.awt.Component owner, java.io.File localFile)
	{
		HTTPRequest request = new HTTPRequest();
		// This check request carries only the file name under key 0; the server's answer says
		// whether that file already exists.
		request.addItem(Integer.toString(0), localFile.getName());
		int catalog = Catalog.YEWU_SYS;
		int opr = Constant.OPR_UPLOAD_FILE;
		if(FileUploader.overideFile(owner, catalog, opr, request))
		{
			request = new HTTPRequest();
			request.addItem(Integer.toString(0), localFile);
			// No file name or observer is passed, so this form never notifies an observer.
			FileUploader.uploadInternal(owner, catalog, opr, request, null, null);
		}
	}
	/**
	 * 从本地路径localFile上传文件。
	 * @param	owner	调用者图形组件
	 * @param	localFile	 被上传文件的File对象
	 * @param	catalog	操作类别
	 * @param	opr	操作代码
	 * @param	jlh	记录号
	 * @param	observer	上传成功后的观察者
	*/
	public static void loadFile(java.awt.Component owner, java.io.File localFile, int catalog, int opr, String jlh, FileUploadObserver observer)
	{
		com.solrinix.client.HTTPRequest request = new com.solrinix.client.HTTPRequest();
		request.addItem("filename", localFile.getName());
		request.addItem("jlh", jlh);
		// The existence check runs on the caller's thread, before the uploader thread starts.
		if(FileUploader.overideFile(owner, catalog, opr, request))
		{
			request = new com.solrinix.client.HTTPRequest();
			request.addItem("filename", localFile);
			request.addItem("jlh", jlh);
			FileUploader.uploadInternal(owner, catalog, opr, request, localFile.getName(), observer);
		}
	}
	private static void uploadInternal(java.awt.Component owner, int catalog, int opr, HTTPRequest request, String fileName, FileUploadObserver observer)
	{
		Thread t = new Thread(new FileUploader(owner, catalog, opr, request, fileName, observer), "uploader");
		t.start();
	}
	/**如果文件已存在则询问是否要覆盖. 
	 * @return true：文件不存在或要覆盖；false：不覆盖或请求失败。
	 */
	private static boolean overideFile(java.awt.Component owner, int catalog, int opr, com.solrinix.client.HTTPRequest request)
	{
		com.solrinix.client.ObjectFromServlet ofs = com.solrinix.client.SecureAccesser.commitRequest(catalog, opr, request);
		if(com.solrinix.client.SecureAccesser.isSuccess(ofs, owner))
		{
			boolean[] exists = (boolean[])ofs.getReturnedValue();
			// exists[0] true means the file is already on the server; declining the overwrite
			// prompt stops the upload.
			if(exists[0] && !ZCFixPanel.isSure(owner, "文件已存在，是否确定要覆盖?")) return false;
		}
		else return false;
		// Reached only when the check succeeded and the file is new or the user agreed to
		// overwrite it; a failed check returns false above.
		return true;
	}

	public void notifyOutputBytes(int cntBytes)
	{
		try
		{
			// A cancel sets the interrupt flag of the thread that reports progress;
			// notifyEndRequest checks that flag and then shows nothing.
			if(pm != null && pm.isCanceled())
			{
				Thread.currentThread().interrupt();
			}
			else if(pm != null)
			{
				int progress;
				String note;
				if(cntBytes > 0)
				{
					int kiloBytes = cntBytes >> 10;
					String unit = (kiloBytes > 1024)? "M": "K";
					// Progress uses the same shift as the maximum and is at least 1, so the bar
					// always moves off zero.
					progress = cntBytes >> unitBytesOfProgress;
					if(progress < 1) progress = 1;
					// cntBytes is shown as the count sent so far: 2,097,152 gives 2048 K, which is
					// above 1024, so the note reads 2M followed by the total.
					note = java.lang.Long.toString((kiloBytes > 1024)? (kiloBytes >> 10): kiloBytes)+unit+bytesAllStr;
				}
				else
				{
					// Zero or negative counts show a preprocessing note instead of a figure.
					note = "正在预处理";
					progress = 1;
				}
				pm.setNote(note);
				pm.setProgress(progress);
			}
		}
		catch(Exception e) {}
	}
		
	public void notifyOutputEnd() {}
		
	public void notifyInputOneObject(Object objectBeforeEndFromServer) {}
	
	public void notifyEndRequest(ObjectFromServlet ofs)
	{
		bytesAll = null;
		try
		{
			if(pm != null)
			{
				// After a cancel the dialog reference is dropped without calling close, and no
				// message is shown.
				if(pm.isCanceled())
				{
					pm = null;
					return;
				}
				pm.close();
				pm = null;
			}
			if(Thread.currentThread().isInterrupted()) return;

			if(com.solrinix.client.SecureAccesser.isSuccess(ofs, owner))
			{
				// Here exists[0] true means the server accepted the upload. The observer is called
				// only when both it and the file name were given.
				boolean[] exists = (boolean[])ofs.getReturnedValue();
				if(exists[0])
				{
					if(observer != null && fileName != null)
						observer.notifyFileUploaded(fileName);
					ZCFixPanel.showMessageDialog(owner, "上传成功完成");
				}
				else
				{
					ZCFixPanel.showMessageDialog(owner, "上传失败");
				}
			}
		}
		catch(Exception e) {}
	}
	
	public void run()
	{
		// The returned result is not used here; the outcome is handled in notifyEndRequest.
		com.solrinix.client.SecureAccesser.commitRequest(catalog, opr, request);
	}
}
