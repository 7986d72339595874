/*
 * Resolves a screen or help file name against a folder, rejects paths that normalize outside that
 * folder, and reads the file. The file's text is kept per path until its modification time
 * changes. Results go into one shared status object, so isOk, getContent and getErrMsg describe
 * the most recent fetchFile call, and an empty error message means success. Names without a dot
 * get the configured suffix appended.
 */
package com.dorrizo.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.HashMap;

/**
 * to read a UTF-8 text file into a string, caching the content by last-modified time
 *
 */

public class JtmFetchFile {
    /**
     * Result of the last fetch; an empty errMsg marks success.
     */
    public class ProcessingStatus {
        String errMsg = "";
        String fileContent = "";
    }
    private final ProcessingStatus ps = new ProcessingStatus();

    //##############################################################
    // find file existence
    //##############################################################
    public boolean fileExist(String fileName) {
        return (fileExist(folder, fileName));
    }
    
    /**
     * The folder is joined to the name by plain concatenation, so it needs a trailing separator to
     * name a directory. For example, folder "scenes/" and name "main" give "scenes/main.ejs" with
     * the default suffix.
     */
    public boolean fileExist(String folder, String fileName) {
        String filePathString = "";
        if (fileName.contains(".")) {
            filePathString = folder + fileName;
        } else {
            filePathString = folder + fileName + fileSuffix;
        }
        if (!isWithinFolder(folder, filePathString)) {
            return false;
        }
        File f = new File(filePathString);
        if (f.exists() && !f.isDirectory()) {
            return true;
        }
        return false;
    }
    
    //##############################################################
    //  user only need to handle the getContent() if this function return true
    //##############################################################
    public boolean isOk() {
        if ("".equals(ps.errMsg)) {
            return true;
        }
        return false;
    }
    //*************************************************************************
    // content of the last fetched file
    //*************************************************************************
    public String getContent() {
        return ps.fileContent;
    }
    
    public String getErrMsg() {
        return ps.errMsg;
    }

    //*************************************************************************
    // fetch file
    //*************************************************************************
    public boolean fetchFile(String fileName) {
        return (fetchFile(folder, fileName));
    }
    
    /**
     * A rejected path reports the same not-found message as a missing file.
     */
    public boolean fetchFile(String yourfolder, String fileName) {
        String filePathString = fileName.contains(".")
                ? yourfolder + fileName
                : yourfolder + fileName + fileSuffix;
        if (!isWithinFolder(yourfolder, filePathString)) {
            ps.fileContent = "";
            ps.errMsg = "Error: 11 File not found";
            return false;
        }
        checkMemory(filePathString);
        return isOk();
    }

    /**
     * A folder that does not end in a separator is cut back to its last separator, so
     * "scenes/app_" is checked as "scenes/"; an empty base means the working directory. After
     * normalizing, "scenes/../x.ejs" falls outside "scenes" and is rejected. A target equal to the
     * base itself is also rejected, and an invalid path string fails.
     */
    private boolean isWithinFolder(String baseFolder, String filePath) {
        try {
            String base = baseFolder;
            if (!base.endsWith("/") && !base.endsWith(File.separator)) {
                int cut = Math.max(base.lastIndexOf('/'), base.lastIndexOf(File.separatorChar));
                base = base.substring(0, cut + 1);
            }
            Path baseDir = new File(base.isEmpty() ? "." : base).toPath().toAbsolutePath().normalize();
            Path target = new File(filePath).toPath().toAbsolutePath().normalize();
            return target.startsWith(baseDir) && !target.equals(baseDir);
        } catch (InvalidPathException e) {
            return false;
        }
    }
    
    /**
     * A missing file goes straight to getLayout, which sets and reports the not-found error, and
     * nothing is cached. Otherwise a cached entry is used only when its stored modification time
     * equals the file's. A changed time or a cache miss rereads the file, and only a successful
     * read is stored.
     */
    private boolean checkMemory(String file) {
        File f = null;
        try {
            f = new File(file);
            if (!f.exists()) {
                getLayout(file);
                return isOk();
            }
            
            long millisec = f.lastModified(); // get the last modified time;
            
            Long fileLastModified = memLastModified.get(file);
            if (fileLastModified == null || fileLastModified != millisec) {
                getLayout(file);
                if (isOk()) {
                    memLastModified.put(file, millisec);
                    memContent.put(file, ps.fileContent) ;
                }
                return isOk();
            } 
            
            ps.fileContent = memContent.get(file);
            ps.errMsg = "";
        } catch (Exception e) {
            ps.fileContent = "";
            // An exception without a message leaves errMsg null. isOk still treats that as
            // failure, because only an empty string counts as success.
            ps.errMsg = e.getMessage();
        }
        return isOk();
    }
    
    //*************************************************************************
    // cache: file -> last modified time, file -> content
    //*************************************************************************
    private HashMap<String, Long> memLastModified = new HashMap<>();
    private HashMap<String, String> memContent = new HashMap<>();
    
    /**
     * The default folder and suffix come from the startup parameters, and the suffix defaults to
     * ".ejs".
     */
    private final String folder = JtmStartupParams.getInstance().getParam("scene.folder");
    private final String fileSuffix = JtmStartupParams.getInstance().getParam("scene.suffix", ".ejs");

    //**************************************************************
    // getLayout() -- main logic to read file into string
    //**************************************************************
    private ProcessingStatus getLayout(String file) {
        ps.fileContent = "";
        ps.errMsg = "";
        String line = "";
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis,
                  "UTF8"));
            while ((line = br.readLine()) != null) {
                ps.fileContent = ps.fileContent + line;
            }
            br.close();
        } catch (FileNotFoundException ex) {
            ps.errMsg = "Error: 11 File not found";
            JtmCentralReporting.getInst().reportError("File: " + file);
            JtmCentralReporting.getInst().reportError(11);
        } catch (IOException ex) {
            ps.errMsg = "Error: I/O error encountered";
            JtmCentralReporting.getInst().reportError("File: " + file);
            JtmCentralReporting.getInst().reportError("I/O err: " + ex.getMessage());
            System.err.println(ex.toString());
        } finally {
            // The stream is closed here too, which covers the case where reading fails before
            // br.close runs.
            if (fis != null) try { fis.close(); } catch (IOException ex) {}
        }
        return ps;
    }
}
