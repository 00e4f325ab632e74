/*
 * Downloads one file from the server on a background thread, showing a Swing progress dialog and
 * handing the finished file to an observer. The static download methods build the downloader, set
 * it as the request's progress monitor and start a thread whose run commits the request. While the
 * request runs, the callbacks receive an Integer total length and byte[] chunks, and the chunks
 * are written to the output stream opened in the constructor. notifyEndRequest then closes the
 * dialog and the stream and compares the stored count with the total. Only an exact match hands
 * the file to the observer; otherwise the result is marked failed and the file is deleted.
 */
package com.ralvolor.wms.gui;

import com.ralvolor.wms.sys.data.Constant;
import com.ralvolor.wms.util.Catalog;
import com.solrinix.client.HTTPRequest;
import com.solrinix.client.HTTPRequestMonitor;
import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.SecureAccesser;

/**
 * 文件下载器
 */
public final class FileDownloader implements HTTPRequestMonitor, Runnable
{
	private java.awt.Component owner;
	/*下载完后文件目标路径名*/
	private String targetFileName;
	/*临时空间文件。*/
	private java.io.File tempFile;
	/*临时空间文件的输出流*/
	private java.io.FileOutputStream tempFileOutputStream;
	/*上传/下载/读文件时的浮动条*/
	private javax.swing.ProgressMonitor pm;
	/*下载该文件的总字节数*/
	private Integer bytesAll;
	/**
	 * Suffix shown after the progress figure: the total byte count formatted for the default
	 * locale. It is set only when a total arrives while the dialog exists.
	 */
	private String bytesAllStr;
	/*已下载存储的字节数*/
	private int bytesStored;
	/*下载结束后的观察者*/
	private FileDownloadObserver observer;
	
	private int catalog;
	private int opr;
	private HTTPRequest request;
/**
 * @param	owner	调用者图形组件
 * @param	file	下载结束后的存储地方
 * @param	directWrite	true表示直接写file中；false表示从服务器下载的文件内容先写入临时文件
 */
public FileDownloader(java.awt.Component owner, java.io.File file, 
		boolean directWrite) throws java.io.IOException
{
	super();
	this.owner = owner;
	// Only the name is kept; the observer receives it together with the file that was actually
	// written.
	this.targetFileName = (file != null)? file.getName(): null;
	
	// With no target, or with direct writing off, data goes to a new temporary file that is
	// removed when the JVM exits; otherwise the target file itself is written.
	if(file == null || !directWrite)
	{
		try
		{
			this.tempFile = java.io.File.createTempFile("usun_download", null);
		}
		catch (java.io.IOException e)
		{
			System.err.println(getClass().getName()+":"+e);
			// The caller reports the failure to the user.
			throw e;
		}
		this.tempFile.deleteOnExit();
	}
	else
		this.tempFile = file;

	// Opening the stream here truncates the chosen file at once, before any request is sent.
	this.tempFileOutputStream = new java.io.FileOutputStream(this.tempFile);
}
/**
 * 下载文件。操作类别为1，操作代码为11。
 * @param	owner	调用者图形组件
 * @param	file	下载结束后的存储文件
 * @param	directWrite	true表示直接写file中；false表示从服务器下载的文件内容先写入临时文件
 * @param	observer	下载结束后的观察者
*/
public static void download(java.awt.Component owner, java.io.File file, boolean directWrite, FileDownloadObserver observer)
{
	download(owner, file, directWrite, observer, Catalog.YEWU_SYS, Constant.OPR_DOWLOAD_FILE, null);
}
/**
 * 下载文件
 * @param	owner	调用者图形组件
 * @param	fileToStore	下载结束后的存储文件
 * @param	directWrite	true表示直接写fileToStore中；false表示从服务器下载的文件内容先写入临时文件
 * @param	observer	下载结束后的观察者
 * @param	catalog	操作类别
 * @param	opr	操作代码
 * @param	request	请求；为null时以文件名构造请求
*/
public static void download(java.awt.Component owner, java.io.File fileToStore, boolean directWrite, FileDownloadObserver observer, int catalog, int opr, HTTPRequest request)
{
	FileDownloader fl = null;
	try
	{
		// A failure to create or open the file is shown to the user, and no download starts.
		fl = new FileDownloader(owner, fileToStore, directWrite);
	}
	catch(java.io.IOException ex)
	{
		javax.swing.JOptionPane.showMessageDialog(owner, ex.getMessage());
		return;
	}
	fl.catalog = catalog;
	fl.opr = opr;
	fl.observer = observer;
	// Without an explicit request, one is built from the target file's name.
	fl.request = (request != null)? request: new HTTPRequest(fileToStore.getName());
	fl.request.setProgressMonitor(fl);
	
	// The maximum of 100 is replaced by the total in kilobytes once the server sends the length.
	fl.pm = new javax.swing.ProgressMonitor(owner, "下载进度", "", 0, 100);
		
	new Thread(fl, "downloader").start();
}
public void run()
{
	ObjectFromServlet ofs = SecureAccesser.commitRequest(catalog, opr, request);
	// A cancel sets the interrupt flag of the thread that delivers the chunk; when that is this
	// thread, the result is not reported.
	if(Thread.currentThread().isInterrupted()) return;
	SecureAccesser.isSuccess(ofs, owner);
}

public void notifyOutputBytes(int cntBytes) {}

public void notifyOutputEnd() {}
	
public void notifyInputOneObject(Object objectBeforeEndFromServer)
{
	if(objectBeforeEndFromServer instanceof Integer)
	{
		bytesAll = (Integer)objectBeforeEndFromServer;
		if(pm != null)
		{
			// The bar counts whole kilobytes: a total of 5,000,000 bytes gives a maximum of 4882.
			pm.setMaximum(bytesAll.intValue()>>10);
			bytesAllStr = new StringBuffer("，共 ").append(java.text.NumberFormat.getInstance().format(bytesAll.intValue())).toString();
		}
	}
	else if(objectBeforeEndFromServer instanceof byte[] && tempFileOutputStream != null)
	{
		byte[] bytes = (byte[])objectBeforeEndFromServer;
		// The count grows before the cancel check and the write, so it includes a chunk that a
		// cancel leaves unwritten.
		bytesStored += bytes.length;
		try
		{
			if(pm != null && pm.isCanceled())
			{
				// Interrupts the thread that delivers the chunk; this chunk is not written.
				Thread.currentThread().interrupt();
				return;
			}
			
			tempFileOutputStream.write(bytes);
			
			if(pm != null)
			{
				int kiloBytes = bytesStored >> 10;
				// Above 1024 KB the note shows megabytes: 3,145,728 bytes stored is 3072 K, shown
				// as 3M.
				String unit = (kiloBytes > 1024)? "M": "K";
				pm.setProgress(kiloBytes);
				pm.setNote(java.lang.Long.toString((kiloBytes > 1024)? (kiloBytes >> 10): kiloBytes)+unit+bytesAllStr);
			}
		}
		catch(Exception ex)
		{
			// On a write error the stream is closed and set to null, so later chunks skip this
			// branch and are no longer counted, and the partial file is deleted.
			try
			{
				tempFileOutputStream.close();
				tempFileOutputStream = null;
			}
			catch(Exception exClose){}
			if(tempFile != null)
			{
				/*关闭流以后就删除临时文件。*/
				tempFile.delete();
				tempFile = null;
			}
		}
	}
}
/**
 * 文件下载完后的处理。
 * bytesAll 若不为null且和所接受的字节数相同，则通知观察者文件下载完了。也即：只有正常下载后，才通知观察者。
 */
public void notifyEndRequest(com.solrinix.client.ObjectFromServlet ofs)
{
	try
	{
		if(pm != null)
		{
			pm.close();
			pm = null;
		}
		if(tempFileOutputStream != null)
		{
			tempFileOutputStream.close();
			tempFileOutputStream = null;
		}

		// The observer is notified only when the stored byte count equals the announced total
		// exactly.
		if(bytesAll != null && bytesAll.longValue() == bytesStored)
		{
			if(observer != null)
				observer.notifyFileDownloaded(targetFileName, tempFile);
		}
		else if(bytesAll==null || bytesAll.intValue() != bytesStored)
		{
			// A result that reported success becomes a failure that carries both byte counts, so
			// the caller sees the download as incomplete.
			if(ofs.isSuccess())
			{
				ofs.setSuccess(false);
				ofs.setReturnedValue(new StringBuffer("下载的总字节数(")
									.append(bytesAll)
									.append(")同服务器上该文件的字节数(")
									.append(bytesStored).append(")不相同").toString());
			}
			if(tempFile != null)
			{
				/*如果此时tempFile仍然存在，则删除该文件*/
				tempFile.delete();
				tempFile = null;
			}
		}

		bytesAll = null;
		bytesStored = 0;
	}
	catch(Exception e) {}
}
}
