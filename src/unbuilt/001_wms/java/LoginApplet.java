/*
 * Starts the login applet around a LoginGUI. If the DownloadSerialCommLib parameter is "true" and
 * the serial-port check returns true, it shows a restart notice and exits the JVM before init; an
 * exception from the check is printed and init goes on.
 */
import com.usun.frame.client.LoginAppletRoot;
import com.ralvolor.wms.gui.LoginGUI;
import com.solrinix.scanner.CommUtil;
import com.solrinix.swing.ZCFixPanel;

import javax.swing.UIManager;

public class LoginApplet extends LoginAppletRoot {

	public LoginApplet() {
        super(new LoginGUI());
    }
    
    @Override
    public void init() {
        try{
            if("true".equals(getParameter("DownloadSerialCommLib"))&&CommUtil.supportSerialportCommunication(this)){
                ZCFixPanel.showMessageDialog(this, "首次安装串口通信子程序时，需要重新启动本软件");
                System.exit(0);
                return;
            }
        }catch(Exception ex){
            System.out.println(ex.getMessage());
        }
        super.init();
        
        UIManager.put("TextField.disabledBackground", UIManager.get("TextField.background"));
    }
}
