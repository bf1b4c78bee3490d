package com.amazon.providers.contentsupport;

import android.util.Log;

import com.amazon.android.os.SharedAssetStorage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Installer utility for a Content Support Pack.
 */
public class ContentSupportPackInstaller {
	/**
	 * Download area for Content Support Packs.
	 */
	private static final File CONTENT_SUPPORT_DOWNLOAD_DIRECTORY = new File(ContentSupportUtils.CSS_DIRECTORY,
			"downloads");

	/**
	 * Install a Content Support Pack. This method creates the destination (install) directory, verifies the
	 * certificate associated with the jar file (against the certificate passed to this method) and decompresses the
	 * entries into the destination directory.
	 * 
	 * @param src
	 *            Source file (zip)
	 * @param destination
	 *            Destination directory
	 * @param cert
	 *            Certificate to match the the jar entries with.
	 * @param downloadListener
	 *            A download listener (for UI notification of progress)
	 * @return an error code if there was an error or 0 if the zip file was installed.
	 */
	static int install(String src, String destination, Certificate cert,
			ContentSupportService.DownloadListener downloadListener) {
		// Error codes returned by this class: 2002 install directory unusable, 2003 source
		// missing, 2004 jar unreadable or an entry failed to extract, 2005 certificate check
		// failed. 0 means installed.
		Log.d("ContentSupport-PackInstaller", "  inside install");
		File installDir = new File(destination);
		Log.d("ContentSupport-PackInstaller", "  file created");
		int rc;
		Log.d("ContentSupport-PackInstaller", "  installing to: " + destination);
		Log.d("ContentSupport-PackInstaller", "  readable set");

		// If the output directory doesn't exist, create it.
		if (!makeRXDirs(installDir)) {
			Log.e("ContentSupport-PackInstaller", "Unable to create/access output directory: "
					+ installDir.getAbsolutePath());
			rc = 2002;
		} else {
			// The installing state (64) is reported before verification starts, so the listener
			// sees it even when verification then fails.
			if (downloadListener != null) {
				// 64: installing state
				downloadListener.onStateUpdate(64, 0L);
			}
			rc = checkCertificateAndExtractContents(new File(src), installDir, cert, downloadListener);
		}
		return rc;
	}

	/**
	 * Makes a directory, and any missing parent directories, readable and executable for the world.
	 * 
	 * @param dirpath
	 *            the directory to create.
	 * @return true if the directory path exists and is a directory or was created and shared. returns false if we
	 *         can't do anything with the file that's currently at that location or if it doesn't exist and we can't
	 *         create or share it.
	 */
	static boolean makeRXDirs(File dirpath) {
		// Parents are created first by recursion, so every level that gets created is also shared
		// and opened up. A directory that already exists returns true with its permissions left as
		// they are. A path taken by a regular file fails at mkdir and returns false.
		boolean rc = false;
		if (dirpath != null) {
			// If the path doesn't exist, create it.
			if (dirpath == null || !dirpath.isDirectory()) {
				// If the parent doesn't exist, create it (if we can)
				if (makeRXDirs(dirpath.getParentFile())) {
					// Steps stop at the first failure and return false. A directory created before
					// a later step fails is left in place.
					if (!dirpath.mkdir()) {
						Log.e("ContentSupport-PackInstaller", "makeRXDirs dirpath.mkdir() failed for " + dirpath);
					} else if (!SharedAssetStorage.shareFileOrDirectoryAcrossProfiles(dirpath.getAbsolutePath(),
							true, true, true)) {
						Log.e("ContentSupport-PackInstaller",
								"makeRXDirs SharedAssetStorage.shareFileOrDirectory failed for " + dirpath);
					} else if (!dirpath.setReadable(true, false)) {
						Log.e("ContentSupport-PackInstaller", "makeRXDirs dirpath.setReadable() failed for " + dirpath);
					} else if (!dirpath.setExecutable(true, false)) {
						Log.e("ContentSupport-PackInstaller", "makeRXDirs dirpath.setExecutable() failed for "
								+ dirpath);
					} else {
						rc = true;
					}
				}
			} else
				rc = true;
		}
		return rc;
	}

	/**
	 * Reads a certificate from an input stream.
	 * 
	 * @param certStream
	 *            input stream containing the certificate.
	 * @return the first Certificate in the input stream or a null object if no certificate is found.
	 */
	static Certificate getFirstCertificate(InputStream certStream) {
		// The stream is not closed here. Only the first certificate is returned and any others are
		// ignored. A parse error or an empty stream gives null.
		Log.d("ContentSupport-PackInstaller", "Certificate stream received.");
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection<? extends Certificate> certs = cf.generateCertificates(certStream);
			if (certs != null && certs.size() > 0) {
				return certs.iterator().next();
			}
		} catch (CertificateException ce) {
			Log.e("ContentSupport-PackInstaller", "Error generating certificate from input stream.", ce);
		}

		return null;

	}

	/**
	 * Checks the certificate associated with each entry in the jar and (provided they match) extracts the contents to
	 * the destination.
	 * 
	 * @param srcJarFile
	 *            Jar file containing the app data and certs
	 * @param destDir
	 *            Where to install
	 * @param cert
	 *            Certificate to match with.
	 * @param downloadListener
	 *            The message handler. May be null. This function does not notify the handler upon completion or failure,
	 *            this bit of work is expected to be done by the service.
	 * @return 0 if installed was successful or an error code if not.
	 */
	static int checkCertificateAndExtractContents(File srcJarFile, File destDir, Certificate cert,
			ContentSupportService.DownloadListener downloadListener) {
		int rc;
		Log.d("ContentSupport-PackInstaller", "Source jar: " + srcJarFile.getAbsolutePath());
		if (!srcJarFile.exists()) {
			Log.e("ContentSupport-PackInstaller", " ==> JAR NOT FOUND!");
			rc = 2003;
		} else {
			// Check to see if the certificate used to sign the jarfile matches.
			JarFile jarFile = null;
			try {
				// Opening with verify set to true makes the JarFile check signatures while entries
				// are read. This is what lets loadCertificates report signers.
				jarFile = new JarFile(srcJarFile, true);
				// Nothing is extracted unless every non-META-INF file entry is signed by the given
				// certificate.
				if (verifyCertificate(jarFile, cert)) {
					rc = extractJarEntries(jarFile, destDir, downloadListener);
				} else {
					rc = 2005;
				}
			} catch (IOException ioe) {
				Log.e("ContentSupport-PackInstaller", "Error creating JarFile object.", ioe);
				rc = 2004;
			} finally {
				ContentSupportUtils.close("ContentSupport-PackInstaller", jarFile);
			}
		}
		return rc;
	}

	/**
	 * Verifies the certificate on a jar file.
	 * 
	 * @param jarFile
	 *            the jar file to check.
	 * @param certificateToMatch
	 *            the certificate to match.
	 * @return true if all entries in the jar file match the passed certificate, false if they don't.
	 */
	private static boolean verifyCertificate(JarFile jarFile, Certificate certificateToMatch) {
		// A null certificate always fails. A jar with no file entries outside META-INF passes,
		// because there is nothing to reject.
		boolean rc = false;

		if (certificateToMatch != null) {
			// One buffer is reused for every entry. Its contents are never used; it only drains
			// the streams.
			byte[] readBuffer = new byte[8192];
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				JarEntry je = entries.nextElement();
				// Skip META-INF/* files and directories
				if (!je.getName().startsWith("META-INF/") && !je.isDirectory()) {
					Log.d("ContentSupport-PackInstaller", "checking " + je.getName() + "...");
					Certificate[] certs = loadCertificates(jarFile, je, readBuffer);
					if (!matchCertificate(certificateToMatch, certs)) {
						Log.e("ContentSupport-PackInstaller", "   Certificates match failed!");
						// The first entry that is unsigned or signed by someone else stops the
						// check.
						return false;
					} else {
						Log.e("ContentSupport-PackInstaller", "   Certificates matched!");
					}
				}
			}
			rc = true;
		} else {
			Log.e("ContentSupport-PackInstaller", "Certificate not available for verification.");
		}
		return rc;
	}

	/**
	 * Runs through an array of certificates and returns true if any one of them matches or returns false if none of
	 * them match.
	 * 
	 * @param cert
	 *            the certificate to match against.
	 * @param certs
	 *            the set of certificates in the Jar file to check.
	 * @return true if one of them matches or false if none of them match.
	 */
	private static boolean matchCertificate(Certificate cert, Certificate[] certs) {
		boolean rc = false;

		// A null or empty array never matches. Certificate.equals compares encoded forms, so a
		// match means the same certificate, not just the same subject.
		if (certs != null) {
			int len = certs.length;
			Log.d("ContentSupport-PackInstaller", "   ==> " + len + " certs found.");
			for (int cix = 0; cix < len; cix++) {

				if (certs[cix].equals(cert)) {
					rc = true;
					Log.d("ContentSupport-PackInstaller", "   +1 found. Skipping further checks.");
					break;
				} else {
					Log.d("ContentSupport-PackInstaller", "   -1");
				}
			}
		} else {
			Log.e("ContentSupport-PackInstaller", "   No certificates found to match!");
		}
		return rc;

	}

	/**
	 * Reads an entry in from a jar file and returns the certificates associated with it, or a null object if there
	 * aren't any.
	 * 
	 * @param jarfile
	 *            the jar file to operate on.
	 * @param je
	 *            JarEntry that we want the signing certificate for.
	 * @param readBuffer
	 *            a re-useable read buffer.
	 * @return An array of certificates if this entry contains some or null if there either aren't any certificates or
	 *         the entry could not be read.
	 */
	private static Certificate[] loadCertificates(JarFile jarfile, JarEntry je, byte[] readBuffer) {
		Certificate[] rc = null;
		try {
			// We have to read the entry before we can get access to the
			// certificates.
			BufferedInputStream is = new BufferedInputStream(jarfile.getInputStream(je));
			// A JarEntry only reports its certificates after its data has been read to the end.
			// Reading too little would give null and fail the match.
			while (is.read(readBuffer, 0, readBuffer.length) != -1) {
				// not using
			}
			is.close();
			if (je != null) {
				rc = je.getCertificates();
			}
		} catch (IOException e) {
			Log.e("ContentSupport-PackInstaller", "Exception reading " + je.getName() + " in " + jarfile.getName(), e);
		} catch (RuntimeException e) {
			Log.e("ContentSupport-PackInstaller", "Exception reading " + je.getName() + " in " + jarfile.getName(), e);
		}
		return rc;
	}

	/**
	 * Installs a jar file to a destination, and sends progress notifications to a download listener.
	 * 
	 * @param jarFile
	 *            the file containing the data to extract.
	 * @param destDir
	 *            the destination to extract files to.
	 * @param downloadListener
	 *            notification hook for UI updates.
	 * @return 0 if successful, error code otherwise.
	 */
	private static int extractJarEntries(JarFile jarFile, File destDir,
			ContentSupportService.DownloadListener downloadListener) {
		Log.d("ContentSupport-PackInstaller", "Output Dir: " + destDir.getAbsolutePath());

		// Old contents are removed so files dropped from a newer pack do not remain. If removal
		// fails, extraction continues and overwrites file by file.
		if (destDir.exists()) {
			Log.d("ContentSupport-PackInstaller", "Output directory exists. Deleting... " + destDir.getAbsolutePath());
			if (!ContentSupportUtils.delDirs(destDir)) {
				Log.e("ContentSupport-PackInstaller", "Deletion of " + destDir.getAbsolutePath()
						+ " failed! Trying to continue...");
			}
		}

		Log.d("ContentSupport-PackInstaller", "Extracting jar: " + jarFile.getName());

		// set up file stream to unzip files
		Enumeration<JarEntry> entries = jarFile.entries();
		JarEntry je;
		int curEntry = 0;
		while (entries.hasMoreElements()) {
			je = entries.nextElement();
			// Every entry is counted, as jarFile.size() counts them, so the progress value is the
			// 1-based index in the jar of the entry now being written.
			curEntry++;
			Log.d("ContentSupport-PackInstaller", "   extracting " + je.getName() + "...");

			// Skip META-INF/* files and directories.
			if (je.getName().startsWith("META-INF/") || je.isDirectory()) {
				Log.d("ContentSupport-PackInstaller", "      ... skipped.");
			} else {
				if (downloadListener != null) {
					downloadListener.onProgressUpdate(curEntry, jarFile.size());
				}
				try {
					extractJarEntry(jarFile, je, destDir);
				} catch (Exception e) {
					Log.e("ContentSupport-PackInstaller", "Error extracting entry...", e);
					// The first failure aborts the install. Entries already written stay on disk.
					return 2004;
				}
			}
		}
		return 0;

	}

	/**
	 * Extracts a single jar entry, creating all intermediary directories if they do not exist.
	 * 
	 * @param jarFile
	 *            The jar file containing the entries to read from.
	 * @param je
	 *            the jar entry to extract.
	 * @param destDir
	 *            the destination directory.
	 * @throws FileNotFoundException
	 *             if the output file cannot be made.
	 * @throws IOException
	 *             if the entry cannot be read or the output file cannot be written.
	 */
	private static void extractJarEntry(JarFile jarFile, JarEntry je, File destDir) throws FileNotFoundException,
			IOException {

		InputStream in = null;
		OutputStream fout = null;

		File outfile = new File(destDir, je.getName());
		// The containment check runs before any directory or file is created. This stops names
		// such as "../x" from writing outside destDir.
		if (!isInsideDirectory(destDir, outfile)) {
			throw new IOException("Entry " + je.getName() + " resolves outside of " + destDir.getAbsolutePath());
		}
		if (outfile.exists()) {
			Log.d("ContentSupport-PackInstaller", "     file exists -- Overwriting... ");
		}
		File parentDir = outfile.getParentFile();

		// Create the parents if necessary, and mark them readable to the
		// world.
		makeRXDirs(parentDir);

		try {
			fout = new FileOutputStream(outfile);
			// The file only exists once the stream has been opened, so its permission is set after
			// that and not before.
			outfile.setReadable(true, false);
			in = jarFile.getInputStream(je);
			ContentSupportUtils.copyStream(in, fout);
			Log.d("ContentSupport-PackInstaller", "     done.");
		} finally {
			ContentSupportUtils.close("ContentSupport-PackInstaller", in, fout);
		}
	}

	/**
	 * Checks whether a file resolves to a location inside a directory.
	 * 
	 * @param dir
	 *            the base directory.
	 * @param file
	 *            the file to check.
	 * @return true if the file lies within the directory.
	 * @throws IOException
	 *             if a canonical path cannot be determined.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the prefix comparison.
		String base = dir.getCanonicalPath();
		// The trailing separator keeps sibling names out. Without it, base "/a/css" would accept
		// "/a/css2/f".
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Creates a File object for a given filename that points to the downloads directory.
	 * 
	 * @param filename
	 *            the name of the file to download.
	 * @return A File object pointing to a file in the download directory, or null if the directory can't be created.
	 */
	static File getDownloadLocation(String filename) {
		File outfile = null;

		// Only the leaf directory is shared here, and only when it was just created. An existing
		// directory is used as it is. The result is null only when it cannot be created.
		if (!CONTENT_SUPPORT_DOWNLOAD_DIRECTORY.isDirectory()) {
			if (!CONTENT_SUPPORT_DOWNLOAD_DIRECTORY.mkdirs()) {
				Log.e("ContentSupport-PackInstaller", "Couldn't create download directory -- "
						+ CONTENT_SUPPORT_DOWNLOAD_DIRECTORY.getAbsolutePath());

			} else {
				boolean ok = SharedAssetStorage.shareFileOrDirectory(CONTENT_SUPPORT_DOWNLOAD_DIRECTORY
						.getAbsolutePath(), true, true, true);
				Log.v("ContentSupport-PackInstaller", "Download directory shared: " + ok);
				outfile = new File(CONTENT_SUPPORT_DOWNLOAD_DIRECTORY, filename);
			}
		} else {
			outfile = new File(CONTENT_SUPPORT_DOWNLOAD_DIRECTORY, filename);
		}

		return outfile;
	}

}
