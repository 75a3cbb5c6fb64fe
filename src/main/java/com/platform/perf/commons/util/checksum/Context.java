/*
 * Parses the checksum tool's command line with Apache Commons CLI and builds the matching Command
 * inside the constructor, so execute only runs it. The path, all and help options share one group,
 * so at most one may be given; verbose stands apart. Before choosing a command it takes the root
 * directory from the PERF_TOP environment variable and requires the checksum database under it.
 * The process exits with -1 when either is missing or parsing fails. The chosen command gets its
 * inputs as keyed values.
 */
package com.platform.perf.commons.util.checksum;

import com.platform.perf.commons.util.Logger;
import com.platform.perf.commons.util.LoggerManager;
import com.platform.perf.commons.util.MessageUtil;
import com.platform.perf.dataloader.Helper;

import java.io.File;

import org.apache.commons.cli.AlreadySelectedException;
import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Context{
    private String[] args;

    private MessageUtil messageUtil;

    private Logger logger;

    private Command cmd;

    public Context(String[] args){
        this.args =args;

        messageUtil=Helper.getInstance().getMessageUtil();

        logger =LoggerManager.getLogger(Context.class);

        init();
    }

    public void init(){
        //create the parser
        BasicParser parser = new BasicParser();
        //create the Options
        Options  options = new Options();
        options.addOption( "v", "verbose", false, messageUtil.getMessage("perf.checksum.printDebug.info") );

        //create an option group
        OptionGroup group = new OptionGroup();

        //create a Option use OptionBuilder, and add it to the group
        OptionBuilder.hasArg(true);
        // OptionBuilder keeps its settings in static state that create clears. Each option's
        // settings must therefore be made directly before its own create call, or they attach to
        // whichever option is created next.
        OptionBuilder.withArgName("file");
        OptionBuilder.withDescription(messageUtil.getMessage("perf.checksum.p.info"));
        OptionBuilder.withLongOpt("path");
        group.addOption( OptionBuilder.create( 'p' ) );

        //create an option use OptionBuilder, and add it to the group
        OptionBuilder.hasArg(false);
        OptionBuilder.withLongOpt("all");
        OptionBuilder.withDescription(messageUtil.getMessage("perf.checksum.a.info"));
        group.addOption( OptionBuilder.create( 'a' ) );


        OptionBuilder.hasArg(false);
        OptionBuilder.withLongOpt( "help" );
        OptionBuilder.withDescription(messageUtil.getMessage("perf.checksum.h.info"));
        // Help is in the same group, so combining -h with -p or -a is a parse error.
        group.addOption( OptionBuilder.create( "h" ) );

        options.addOptionGroup( group );

        if(logger.isDebugEnabled()){
            logger.debug("OptionGroup option: " +options);
        }

        CommandLine cl=null;
        try {
            cl = parser.parse( options, args );
        }catch (ParseException e){
            logger.error(messageUtil.getMessage("perf.checksum.parse.error"),e);
            System.out.println(messageUtil.getMessage("perf.checksum.parse.error"));
            Command cmd=new HelpCommand();
            cmd.putValue("options", options);
            cmd.execute();
            // Raised when two options from the group are given; a specific hint follows the usage
            // text.
            if(e instanceof AlreadySelectedException){
                System.out.println(messageUtil.getMessage("perf.checksum.doublecheck.info"));
            }
            // Exiting here is what keeps the null cl from being used below.
            System.exit(-1);
        }

        boolean verbose=false;
        if(cl.hasOption("v")){
            verbose=true;
        }

        // Both checks run before the options are examined, so even the help path needs PERF_TOP
        // and an existing database file.
        File rootDir=getPARootDir();
        File cksumDBFile=validateCksumDBFileExists();

        if(cl.hasOption("p")){
            cmd=new PathCommand();
            cmd.putValue("cksumdb", cksumDBFile);
            // The root is passed as an absolute path string. The keys cksumdb, rootDir, verbose
            // and arg are the names PathCommand reads back.
            cmd.putValue("rootDir", rootDir.getAbsolutePath());
            cmd.putValue("verbose", verbose);
            cmd.putValue("arg", cl.getOptionValue("p"));

        }else if(cl.hasOption("a")){
            // No "arg" is supplied, because this command scans from the root directory itself.
            cmd=new AllFileCommand();
            cmd.putValue("cksumdb", cksumDBFile);
            cmd.putValue("rootDir", rootDir.getAbsolutePath());
            cmd.putValue("verbose", verbose);

        }else {
            // Reached for -h and also when neither -p nor -a is given, including an empty argument
            // list.
            cmd=new HelpCommand();
            cmd.putValue("options", options);
        }
    }

    public void execute() {
        // cmd was set by init during construction, so no further setup is needed.
        cmd.execute();
    }

    private File validateCksumDBFileExists(){
        final String PATCH_DB_DIR=".patch";
        final String FILE_CKSUM_DB_FILE_NAME="cksum.db";

        // Resolved from the environment again, with the same exit on failure.
        File paRootDir =getPARootDir();

        File patchDBDir=new File(paRootDir,PATCH_DB_DIR);
        // Expected location is <root>/.patch/cksum.db.
        File cksumDBFile=new File(patchDBDir,FILE_CKSUM_DB_FILE_NAME);
        if(logger.isDebugEnabled()){
            logger.debug("PATCH DB DIR: "+patchDBDir.getAbsolutePath());
            logger.debug("Checksum DB File: "+cksumDBFile.getAbsolutePath());
        }

        if(!cksumDBFile.exists()){
            System.out.println(messageUtil.getMessage("perf.checksum.cksumdb.notFound.error",patchDBDir.getAbsolutePath()));
            System.exit(-1);
        }

        return cksumDBFile;
    }

    private File getPARootDir(){
        String paRootPath = System.getenv("PERF_TOP");
        // A value that is empty after trimming counts as unset.
        if(paRootPath==null || paRootPath.trim().equals("")){
            System.out.println(messageUtil.getMessage("perf.checksum.rootenv.notFound.error"));
            logger.error(messageUtil.getMessage("perf.checksum.rootenv.notFound.error"));
            System.exit(-1);
        }
        if(logger.isDebugEnabled()){
            logger.debug("PA ROOT PATH: "+paRootPath);
        }
        File paRootDir=new File(paRootPath);
        return paRootDir;
    }
}
