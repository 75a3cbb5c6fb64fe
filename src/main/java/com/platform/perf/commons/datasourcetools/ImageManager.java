/*
 * Loads images from the "images/" folder on the class path as ImageIcons, caching each by name in
 * a single lazily created instance. The constructor reads the file and path separators and derives
 * a base directory from the first class path entry. getImageURL is static but uses that directory,
 * so getInstance must have run before it is called.
 */
package com.platform.perf.commons.datasourcetools;

import com.platform.perf.commons.util.IOUtil;
import com.platform.perf.commons.util.cwe.SafeCodeHelper;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;

public class ImageManager {
	private static ImageManager m_me = null;
	
	private static String m_strFileSeparator;
	private static String m_strPathSeparator;
	private static String m_strLineSeparator;
	private static String m_strClassPath;
	private static String m_strJarFilePath;
	
	final static String FILE_URL_TYPE = new String("file:");
	final static String IMAGE_LOCATION = new String("images");
	
	/**
	 * Cache keyed by the name passed to getImage; only successful loads are stored.
	 */
	private Hashtable m_imageTable = new Hashtable();
	
	private ImageManager() {
		getEnvironments();
	}
	
	public static ImageManager getInstance() {
		if(m_me == null) {
			m_me = new ImageManager();
		}
		return m_me;
	}

	private static String s_getImage = "getImage";
	
	public ImageIcon getImage(String name)
	{
		ImageIcon image = null;
		
		// A cached icon is returned at once; names that failed to load are tried again on each
		// call.
		if((image = (ImageIcon)m_imageTable.get(name)) != null) {
			return image;
		}
				
		String imageName = "images/" +name;	
		ClassLoader myLoader = getClass ().getClassLoader ();
		InputStream imageStream = myLoader.getResourceAsStream (imageName);
		if(imageStream != null) {
			// The buffer starts at 2048 bytes and grows whenever fewer than 256 bytes of room
			// remain: after 1900 bytes it is reallocated to 1900 + 2048 = 3948 bytes.
			byte [] imageData = new byte [2048];
			int read = 0;
			int off = 0;
	
			while (read != -1) {
				try {
					read = imageStream.read (imageData, off, imageData.length - off);
					if (read == -1) {
						break;
					}
					off += read;
					if (off + 256 > imageData.length) {
						// No headroom, we need to reallocate
						byte [] newImageData = new byte [off + 2048];
						System.arraycopy (imageData, 0, newImageData, 0, off);
						imageData = newImageData;
					}
				}
				catch (Exception e) {
					// A read error ends the loop; with no bytes read there is no icon, otherwise
					// the bytes read so far are decoded.
					read = -1;
					if (off == 0) {
						imageData = null;
					}
				}
			}
			if (imageData != null) {
				image = new ImageIcon (imageData);
				m_imageTable.put(name, image);
			}
			IOUtil.closeQuietly(imageStream);
		}
		
		return image;
	}
	
	public static URL getImageURL(String aImageFileName) {
		String aURLString = null;
		
		// With base directory "/opt/app/lib", separator "/" and name "a.gif", the URL text is
		// "file:/opt/app/lib/images/a.gif".
		aURLString = FILE_URL_TYPE +
					 new String(m_strJarFilePath) +
					 new String(m_strFileSeparator) +
					 IMAGE_LOCATION +
					 new String(m_strFileSeparator) +
					 new String(aImageFileName);
		try {
			URL url = new URL(aURLString);
			return url;
		} catch (MalformedURLException e) {
			// A URL that cannot be formed yields null.
			return null;
		}
	}
	
	private void getEnvironments() {
		String aClassPath = null;
		
		try {
		// Each separator property is required; if one is missing the whole process exits with
		// status 1.
		String aFileSeparator = SafeCodeHelper.getSafeSystemProperty("file.separator" );
		if (aFileSeparator == null) { System.exit(1); }
		
		String aPathSeparator = SafeCodeHelper.getSafeSystemProperty("path.separator" );
		if (aPathSeparator == null) { System.exit(1); }
		
		String aLineSeparator = SafeCodeHelper.getSafeSystemProperty("line.separator" );
		if (aLineSeparator == null) { System.exit(1); }
		
		m_strFileSeparator = new String(aFileSeparator);
		m_strPathSeparator = new String(aPathSeparator);
		m_strLineSeparator = new String(aLineSeparator);
		
		// "." is used when the class path property is absent.
		aClassPath = SafeCodeHelper.getSafeSystemProperty("java.class.path" , "." );
		 
		} catch (Exception e) {
		   // After an exception aClassPath stays null, so the check below exits the process.
		   e.printStackTrace();
		}
		
		if (aClassPath == null) { System.exit(1); }
		
		m_strClassPath = new String(aClassPath);
		
		// Only the first class path entry is used: "/opt/app/lib/perf.jar:/other" gives
		// "/opt/app/lib/perf.jar".
		int aIndex = m_strClassPath.indexOf(m_strPathSeparator);
		// A class path with a single entry is that entry.
		if (aIndex < 0) { aIndex = m_strClassPath.length(); }
		
		String aString = m_strClassPath.substring(0, aIndex);
		if (aString == null) { System.exit(1); }
		
		// The directory part of that entry becomes the base, so "/opt/app/lib/perf.jar" gives
		// "/opt/app/lib".
		aIndex = aString.lastIndexOf(m_strFileSeparator);
		// An entry with no file separator is relative, so the current directory "." is the base.
		if (aIndex < 0) { m_strJarFilePath = new String("."); return; }
				
		m_strJarFilePath = aString.substring(0, aIndex);
		if (m_strJarFilePath == null) { System.exit(1); }
	}
}
