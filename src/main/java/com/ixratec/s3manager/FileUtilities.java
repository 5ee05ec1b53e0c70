package com.ixratec.s3manager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public final class FileUtilities {
    /**
     * Maximum length of a file name kept by {@link #truncateFileName(String)}.
     */
    public static final int FILE_NAME_MAX_LENGTH = 43;

    /**
     * Keeps at most the first 43 characters. For example, a 50-character name loses its last 7.
     * Null stays null, and shorter names are unchanged.
     */
    public static String truncateFileName(String fileName) {
        return StringUtils.substring(fileName, 0, FILE_NAME_MAX_LENGTH);
    }

    /**
     * Return the fully-described path to a resource relative to a
     * ClassLoader, or null if no such resource can be found.
     */
    public static String getResourcePath(String resourceName) {
        // Looked up through AppConfig's class loader, so only resources visible to that loader are
        // found.
        URL url = AppConfig.class.getClassLoader().getResource(resourceName);
        String resourcePath = null;
        if (url != null) {
            resourcePath = url.getPath();
            try {
                // URL paths escape characters such as spaces as %20, so the path is decoded before
                // it is used on disk.
                resourcePath = URLDecoder.decode(resourcePath, "utf8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }
        return resourcePath;
    }

    /**
     * Resolve a resource name against the folder the application runs from,
     * whether it runs from a classes folder or from a jar file.
     */
    public static String getJarRelatedPath(String resourceName) {
        // The code source location: the jar file when packaged, or the classes folder otherwise.
        String path = AppConfig.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            path = URLDecoder.decode(path, "utf8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        //if application runs from debugger path will be a folder, not jar file
        if (!new File(path).isDirectory()) path = FilenameUtils.getFullPathNoEndSeparator(path);
        // An absolute resourceName is returned as it is. A name concat cannot join gives null.
        path = FilenameUtils.concat(path, resourceName);
        return path;
    }

    /**
     * Find files on the classpath which match the specified pattern.
     */
    public static List<String> findMatchingClassPathFiles(Pattern pattern) {
        List<String> retval = new ArrayList<String>();
        // Falls back to the current folder when the property is unset.
        String classPath = System.getProperty("java.class.path", ".");

        System.out.println(classPath);

        String[] classPathElements = classPath.split(File.pathSeparator);

        for (String string : classPathElements) {
            System.out.println(string);
        }

        for (String element : classPathElements) {
            retval.addAll(findMatchingFilesInElement(element, pattern));
        }

        return retval;
    }

    /**
     * Find files in the specified element which match the specified pattern.
     *
     * @param element the element to scan
     * @param pattern the pattern to match
     * @return the matching files found
     */
    public static List<String> findMatchingFilesInElement(String element,
                                                          Pattern pattern) {
        List<String> retval = new ArrayList<String>();

        File file = new File(element);

        // Only folder entries are scanned. Jar and other file entries contribute nothing.
        if (file.isDirectory()) {
            /*
            Class-path entry refers to a folder; examine its contents.
            */

            retval.addAll(collectMatchingFiles(file, pattern));
        }

        return retval;
    }

    /**
     * Collect paths to files in the specified folder which match
     * the specified pattern.
     *
     * @param directory the directory to search
     * @param pattern   the pattern to match
     * @return List of matching paths found
     */
    private static List<String> collectMatchingFiles(File directory,
                                                     Pattern pattern) {
        List<String> retval = new ArrayList<String>();

        File[] fileList = directory.listFiles();

        for (File file : fileList) {
            System.out.println(file.getAbsolutePath());
        }

        for (File file : fileList) {
            if (file.isDirectory()) {
                retval.addAll(collectMatchingFiles(file, pattern));
            } else {
                try {
                    String filePath = file.getCanonicalPath();

                    String fileName = FilenameUtils.getName(filePath);

                    boolean accept = pattern.matcher(fileName).matches();

                    if (accept) {
                        retval.add(filePath);
                    }
                } catch (IOException e) {
                    // A file whose canonical path cannot be resolved aborts the whole scan with an
                    // Error.
                    throw new Error(e);
                }
            }
        }

        return retval;
    }
}
