/*
 * Runs LoginApplet outside a browser. main takes the server root from the first argument and adds
 * a trailing slash when it lacks one. Then, on the Swing event thread, it places the applet in a
 * JFrame with a stub that serves that root as both document and code base and answers parameter
 * lookups. init and start run before pack, so the frame is sized from the components the applet
 * has built.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Client launcher: does the applet host's part for LoginApplet and nothing more.
 * args[0] = server root URL (default http://127.0.0.1:8085/wms/), args[1] = optional accountContexts;
 * other applet parameters come from the system properties applet.<name>.
 */
public class AppletHost {
    public static void main(String[] args) throws MalformedURLException {
        String root = args.length > 0 ? args[0] : "http://127.0.0.1:8085/wms/";
        if (!root.endsWith("/")) {
            root = root + "/";
        }
        final String accountContexts = args.length > 1 ? args[1] : null;
        final URL rootURL = new URL(root);
        final String rootText = root;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("WMS");
                final LoginApplet applet = new LoginApplet();
                applet.setStub(new AppletStub() {
                    public boolean isActive() {
                        return true;
                    }
                    public URL getDocumentBase() {
                        return rootURL;
                    }
                    public URL getCodeBase() {
                        return rootURL;
                    }
                    public String getParameter(String name) {
                        if ("servletRoot".equals(name)) {
                            return rootText;
                        }
                        if ("accountContexts".equals(name)) {
                            return accountContexts;
                        }
                        return System.getProperty("applet." + name); // the page's other parameters, e.g. -Dapplet.DownloadSerialCommLib=true
                    }
                    public AppletContext getAppletContext() {
                        // There is no browser here, so applet code that asks for its context gets
                        // null.
                        return null;
                    }
                    public void appletResize(int width, int height) {
                        // The applet's resize requests go straight to the frame.
                        frame.setSize(width, height);
                    }
                });
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.getContentPane().add(applet);
                // The applet is initialized and started while the frame is still hidden, so pack
                // measures the finished layout.
                applet.init();
                applet.start();
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
