/*
 * Installs what javax.comm needs in the running JVM and then loads its driver. A jar goes into the
 * first extension directory, a native library into java.home/bin and javax.comm.properties into
 * java.home/lib. Each file is downloaded only when it is missing or empty.
 * supportSerialportCommunication builds the download URLs from applet parameters and runs the
 * three copies in that order. It then calls loadCommDriver, which reads the Driver class name from
 * the local properties file and initializes that driver.
 */
package com.solrinix.scanner;

import java.applet.Applet;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.comm.CommDriver;

public class CommUtil {
    private CommUtil() {
    }

    /**
     * 尝试将 remoteJarfile 拷贝到java 扩展包目录下 <br>
     *
     * @param remoteJarFile
     * @return 是否复制了文件到扩展包目录下
     * @throws java.io.IOException
     */
    public static boolean tryCopyCommJarFile(final URL remoteJarFile) throws IOException {
        // When the property lists several directories, only the first entry is used.
        String extentionDir = System.getProperty("java.ext.dirs");// javahome/lib/ext
        if (extentionDir == null) {
            return false; // Java 9+ has no extension directory: the comm classes come with the class path
        }
        int i = extentionDir.indexOf(File.pathSeparator);
        if (i > 0) {
            extentionDir = extentionDir.substring(0, i);// 获取第一个路径
        }
        // Only the URL's last path segment names the local file, so '/lib/comm.jar' becomes
        // 'comm.jar'.
        String filename = remoteJarFile.getFile();
        if (filename.indexOf('/') >= 0) {// 过滤掉路径，只取文件名
            filename = filename.substring(filename.lastIndexOf('/') + 1);
        }
        final File jarFile = new File(extentionDir + File.separator + filename);
        if (!jarFile.exists() || jarFile.length() == 0) {
            // 如果没有该文件或者文件为空，从服务器上下载comJar包到当前用户的扩展包目录
            copyFileFromServer(remoteJarFile.openStream(), jarFile);
            // True only when a download was made; an existing non-empty file is left untouched.
            return true;
        }
        return false;
    }

    /**
     * 尝试将 remoteFile(服务器上的文件) 拷贝到java lib目录下 <br>
     *
     * @param remoteFile
     */
    public static void tryCopyJavaCommPropertiesFile(final URL remoteFile) throws IOException {
        File commPropertiesFile = getLocalJavaxCommPropertiesFile();
        // An existing non-empty properties file is never replaced.
        if (!commPropertiesFile.exists() || commPropertiesFile.length() == 0) {
            copyFileFromServer(remoteFile.openStream(), commPropertiesFile);
        }
    }

    private static File getLocalJavaxCommPropertiesFile() {
        return new File(System.getProperty("java.home") + File.separator + "lib" + File.separator + "javax.comm.properties");
    }

    /**
     * 尝试将commLibrary(服务器上的文件) 拷贝到java bin目录下 <br>
     *
     * @param commLibrary
     */
    public static void tryCopyCommNativeFile(final URL commLibrary) throws IOException {
        String filename = commLibrary.getFile();
        if (filename.indexOf('/') >= 0) {
            filename = filename.substring(filename.lastIndexOf('/') + 1);
        }
        File commNativeFile = new File(System.getProperty("java.home") + File.separator + "bin" + File.separator + filename);
        if (!commNativeFile.exists() || commNativeFile.length() == 0) {
            // 如果没有该文件或者文件为空，从服务器上下载comNative文件
            copyFileFromServer(commLibrary.openStream(), commNativeFile);
        }
    }

    private static String fetchDriverClassName() throws IOException {
        final Properties props = new Properties();
        final InputStream in = new FileInputStream(getLocalJavaxCommPropertiesFile());
        try {
            props.load(in);
        } finally {
            in.close();
        }
        // The key is matched ignoring case. Null is returned when no Driver key exists, and
        // loadCommDriver then fails in Class.forName and logs it.
        final Enumeration keys = props.keys();
        String key;
        while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            if ("Driver".equalsIgnoreCase(key)) {
                return props.getProperty(key);
            }
        }
        return null;
    }

    private static void loadCommDriver() {
        try {
            String driverName = fetchDriverClassName();
            // The driver is created by reflection with its no-argument constructor and
            // initialized. Any failure, including a missing properties file, is printed and not
            // rethrown, so the caller still returns normally.
            final CommDriver driver = (CommDriver) (Class.forName(driverName).newInstance());
            driver.initialize();
        } catch (Throwable ex) {
            System.out.println(CommUtil.class.getName() + " " + ex);
        }

    }

    private static void copyFileFromServer(InputStream ins, final File destFile) throws IOException {
        // On any failure the partly written destination is deleted; the input stream is closed in
        // every case.
        boolean done = false;
        try {
            final FileOutputStream fos = new FileOutputStream(destFile);
            try {
                int c = -1;
                final byte[] buffer = new byte[1024];
                while ((c = ins.read(buffer)) >= 0) {
                    fos.write(buffer, 0, c);
                }
            } finally {
                fos.close();
            }
            done = true;
        } finally {
            if (!done) {
                destFile.delete();
            }
            ins.close();
        }
    }

    /**
     * 测试客户端操作系统是否支持串口通信 <br>
     *
     * @return 是否下载了comm.jar到客户端
     * @throws java.io.IOException
     */
    public static boolean supportSerialportCommunication(Applet applet) throws IOException {
        String OS_NAME = System.getProperty("os.name");// 如：Windows XP
        // Only the first word of os.name is used as the parameter prefix: 'Windows XP' gives
        // 'Windows' and the parameter 'Windows_commJarFile'.
        if (OS_NAME.indexOf(' ') > 0) {
            OS_NAME = OS_NAME.substring(0, OS_NAME.indexOf(' '));// 取第一个单词，如：Windows
        }
        URL codebase = applet.getCodeBase();
        String servletRoot = applet.getParameter("servletRoot");
        // A servletRoot parameter replaces the code base when it parses as a URL; a malformed
        // value is ignored.
        if (servletRoot != null) {
            try {
                codebase = new URL(servletRoot);
            } catch (MalformedURLException ex) {
            }
        }
        // Each file name has a default for when its parameter is absent, and is resolved relative
        // to the code base.
        String file = applet.getParameter(OS_NAME + "_commJarFile");
        if (file == null)
            file = "comm.jar";
        boolean copied = CommUtil.tryCopyCommJarFile(new URL(codebase, file));

        file = applet.getParameter(OS_NAME + "_nativeLibrary");
        if (file == null)
            file = "win32com.dll";
        CommUtil.tryCopyCommNativeFile(new URL(codebase, file));
        file = applet.getParameter(OS_NAME + "_propertyFile");
        if (file == null)
            file = "javax.comm.properties";
        CommUtil.tryCopyJavaCommPropertiesFile(new URL(codebase, file));
        // The driver is loaded last because it reads the properties file copied just before.
        CommUtil.loadCommDriver();
        return copied;
    }
}
