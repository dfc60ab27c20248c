/*
 * Takes one folder path, zips that folder into a new temporary directory, unpacks the archive
 * beside it, then prints an MD5 line for each file the search returns from the unzipped copy.
 */
package example;

import java.io.File;
import java.nio.file.Files;

import pw.norbenix.sharedutils.FileUtils;
import pw.norbenix.sharedutils.MD5Util;
import pw.norbenix.sharedutils.Zipper;

/**
 * Zips a folder, unzips the zip into a second folder and prints the MD5 of each unzipped file.
 */
public class ZipExample {

    public static void main(String[] args) throws Exception {
        // Exactly one argument is required; anything else prints the usage line and exits with
        // status 1 before any files are created.
        if (args.length != 1) {
            System.err.println("usage: ZipExample FOLDER");
            System.exit(1);
        }
        File folder = new File(args[0]).getAbsoluteFile();
        // Each run gets a fresh temporary directory, so archive.zip and unzipped start out absent.
        File work = Files.createTempDirectory("zip-example").toFile();
        File zip = new File(work, "archive.zip");
        File unzipped = new File(work, "unzipped");

        Zipper zipper = Zipper.getZipper();
        zipper.turnOnInfoOutput(false);
        zipper.zip(zip, folder);
        zipper.unzip(zip, unzipped.getPath());
        System.out.println("zipped " + folder + " to " + zip + ", unzipped into " + unzipped);

        MD5Util md5Util = new MD5Util();
        for (File f : FileUtils.fileSearchProgressBuilder().root(unzipped).pattern(".*").build().run()) {
            System.out.println(md5Util.md5Digest(f) + "  " + FileUtils.computeRelativePath(f, unzipped));
        }
    }
}
