/*
 * Shows JavaHelp pages from the help set PI_Help.hs, loading it lazily on the first call to
 * showHelp. The help set and broker live in static fields, and helpInitialized makes the load
 * happen at most once, so after a failed load later calls return without showing anything.
 * PiHelpBroker extends the standard broker so that, once the help window is displayed, its title
 * bar gets the application icon.
 */
package com.platform.perf.commons.datasourcetools;

import java.awt.Toolkit;
import java.awt.Window;
import java.net.URL;

import javax.help.DefaultHelpBroker;
import javax.help.HelpSet;
import javax.swing.JOptionPane;

public class HelpUtilities {
	private static String helpFile = "PI_Help.hs";
	/**
	 * Set before the first load attempt and never reset, so a help set that fails to load is not
	 * retried.
	 */
	static boolean helpInitialized = false;
	
	static HelpSet hs = null;
	static PiHelpBroker hb = null;
	
	Window parent = null;
	
	public static void initializeHelp(String helpSetName) {

		// Only hs is cleared here; hb keeps its previous value when creating a new broker fails.
		hs = null;

		try {

			// find the HelpSet file and create the HelpSet object
			URL hsURL = HelpSet.findHelpSet(null, helpSetName);
			hs = new HelpSet(null, hsURL);

			// create a HelpBroker object
			hb = new PiHelpBroker(hs);

		} catch (Exception e) {
			// The user is told through a dialog whose texts come from PIResources; hb stays as it
			// was.
			JOptionPane
					.showMessageDialog(
							null,
							PIResources.getInstance().getString("NoHelp"),
							PIResources.getInstance().getString("ErrorDialogTitle"),
							JOptionPane.ERROR_MESSAGE);
		}
	}

	/** 显示帮助文档 */
	public static void showHelp(Window w, boolean display, String helpID) {
		
		if(hb == null) {
			if(helpInitialized) {
				return;
			}
			
			// Marked before loading so that a failing initializeHelp is not repeated on every
			// call.
			helpInitialized = true;

			initializeHelp(helpFile);
		}
		
		if (hb != null) {
			try {
				// An empty helpID leaves the broker on its current topic.
				if (helpID.length() > 0) {
					hb.setCurrentID(helpID);
				}
				hb.setActivationWindow(w);
				
				// setDisplayed must run before setTitleIconImage, because the overridden
				// setDisplayed is what records the help window in frame.
				hb.setDisplayed(display);
				
				hb.setTitleIconImage();
				
			} catch (Exception e) {
				// Help failures are printed and swallowed so the calling window keeps working.
				System.out.println("Help Exception: " + e.getMessage());
			}
		}
	}
	/** 帮助窗体选择子类 */
	public static class PiHelpBroker extends DefaultHelpBroker {
		/** The help window, known once the broker has been displayed. */
		protected java.awt.Window frame;

		public PiHelpBroker(HelpSet hs) {
			super(hs);
		}

		public void setDisplayed(boolean displayed) {
			super.setDisplayed(displayed);
			// The window is read after the superclass call, since the presentation only has a help
			// window once it has been displayed.
			frame = getWindowPresentation().getHelpWindow();
		}
		/** 设置Help窗口标题栏的图标 */
		public void setTitleIconImage() {
			// Before the first setDisplayed there is no window to decorate.
			if(frame == null) return;
			
			java.net.URL imageURL = this.getClass().getResource("/images/appicon_32x32.gif");
			    
			// If the icon resource is not on the class path, the window keeps its default icon.
			if (imageURL != null) { 
				frame.setIconImage(Toolkit.getDefaultToolkit().createImage(imageURL));
			}
		}
		
	}
}
