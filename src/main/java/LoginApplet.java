/*
 * Applet front end that wraps a LoginGUI in the LoginAppletRoot frame. Its init may stop the JVM
 * after a serial-communication check, then runs the base init, tunes the text-field look, and on
 * Windows other than XP runs jqs.exe -register. The separate main method is a standalone loop that
 * reports when the system clock moves backwards.
 */
import com.usun.frame.client.LoginAppletRoot;
import com.ralvolor.wms.gui.LoginGUI;
import com.solrinix.scanner.CommUtil;
import com.solrinix.swing.ZCFixPanel;

import java.io.File;
import java.sql.Time;

import javax.swing.UIManager;

/**
 * Applet whose UI content comes from the LoginGUI passed to the superclass.
 */
public class LoginApplet extends LoginAppletRoot {
	public LoginApplet() {
		super(new LoginGUI());
	}
	static long lastTime = System.currentTimeMillis();
	public static void main(String[] args) {
		// Polls once per second until the thread is interrupted.
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
			test();
		}
	}
	public static void test() {
		long now = System.currentTimeMillis();
		// Example: lastTime 10:00:05 and now 10:00:02 prints "10:00:05->10:00:02"; a forward move
		// prints nothing.
		if (now < lastTime) {
			System.out.println(new Time(lastTime) + "->" + new Time(now));
		}
		lastTime = System.currentTimeMillis();
	}
    /**
     * Applet initialization life cycle of method
     */
    public void init() {
    	try {
			// Only when the page parameter is exactly "true" and CommUtil reports support does it
			// show the restart notice and exit before super.init. Any exception here is printed
			// and startup continues.
			if ("true".equals(getParameter("DownloadSerialCommLib"))
				&& CommUtil.supportSerialportCommunication(this)) {
				ZCFixPanel.showMessageDialog(this, "首次安装串口通信子程序时，需要重新启动本软件");
				System.exit(0);
				return;
			}
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
        super.init();
        try {
    		// Disabled text fields keep the normal background colour.
    		UIManager.put("TextField.disabledBackground", UIManager.get("TextField.background"));
            String javaHome = System.getProperty("java.home");
            String osName = System.getProperty("os.name");
            // Matches Windows names that do not contain "XP".
            if((osName.indexOf("Windows") >= 0) && (osName.indexOf("XP") < 0)){
                File jqsExeFile = new File(new File(javaHome), "bin/jqs.exe");
                if(jqsExeFile.exists()){
                    Runtime.getRuntime().exec(new String[]{jqsExeFile.getCanonicalPath(), "-register"});
                }//if
            }//if
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
