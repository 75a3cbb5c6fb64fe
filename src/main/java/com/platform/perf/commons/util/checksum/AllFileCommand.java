package com.platform.perf.commons.util.checksum;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This checks every checksum DB entry under the root dir, without the root-prefix stripping that
 * PathCommand does on a user path.
 */
public class AllFileCommand extends PathCommand {

	private Map<String,Object> args =new HashMap<String,Object>();

	public String execute() {
		String pa_top_absolute_dir =(String)args.get("rootDir");
		File cksumDBFile=(File)args.get("cksumdb");
		Boolean verbose=(Boolean)args.get("verbose");

		// If the root already uses the platform separator and contains neither '/' nor '\', it is
		// returned unchanged.
		String inputPath =replacePathDelimeter(pa_top_absolute_dir, File.separator);
		File inputPathFile=new File(inputPath);
		if(logger.isDebugEnabled()){
			logger.debug("inputPathFile: "+inputPathFile.getAbsolutePath());
		}

		//get the list of all files under the specified input folder, path is relative to pa root dir
		getFilesUnderPath(this.filesUnderInputPath, inputPathFile);
		if(logger.isDebugEnabled()){
			logger.debug("filesUnderInputPath: ");
			for(File file:filesUnderInputPath){
				logger.debug(file.getAbsolutePath());
			}
		}

		//load the properties in the cksum.db file, the key is item path, the value is md5-cksum of the file
		filesCksumDB=loadProperties(cksumDBFile);

		// This may call System.exit when no DB entry lies under the root, and in that case
		// printOutResult is never reached.
		retriveChangedFiles(pa_top_absolute_dir, verbose, inputPathFile);

		printOutResult(modifiedFiles, deletedFiles, errorInfo);

		return "";
	}

	public void putValue(String key, Object value) {
		args.put(key, value);
	}

	public Object getValue(String key) {
		return args.get(key);
	}

}
